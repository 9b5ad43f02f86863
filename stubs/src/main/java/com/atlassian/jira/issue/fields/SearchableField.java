// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields;

public interface SearchableField extends Field
{
	String getId();
}
