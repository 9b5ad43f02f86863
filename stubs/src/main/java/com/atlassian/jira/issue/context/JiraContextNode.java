// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.context;

public interface JiraContextNode
{
	/** Null for the global context. */
	Long getProjectId();
}
