// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue;

import org.ofbiz.core.entity.GenericValue;

public interface IssueFactory
{
	MutableIssue getIssue();

	MutableIssue getIssue(GenericValue issueGV);
}
