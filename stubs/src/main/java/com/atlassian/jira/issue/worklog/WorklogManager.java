// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.worklog;

import com.atlassian.crowd.embedded.api.User;

public interface WorklogManager
{
	Worklog create(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent);
}
