// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields;

import java.util.Map;

import com.atlassian.jira.issue.Issue;

public interface OrderableField extends Field
{
	String getId();

	void populateFromIssue(Map fieldValuesHolder, Issue issue);

	void populateFromParams(Map fieldValuesHolder, Map params);
}
