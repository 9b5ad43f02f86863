// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.worklog;

public interface WorklogStore
{
	// Stores the worklog and returns it with its new id.
	Worklog create(Worklog worklog);
}
