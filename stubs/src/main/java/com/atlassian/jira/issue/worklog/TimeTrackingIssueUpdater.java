// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.worklog;

import com.atlassian.crowd.embedded.api.User;

public interface TimeTrackingIssueUpdater
{
	void updateIssueOnWorklogCreate(User remoteUser, Worklog worklog, Long newEstimate, boolean dispatchEvent);

	void updateIssueOnWorklogUpdate(User remoteUser, Worklog originalWorklog, Worklog newWorklog, Long originalTimeSpent, Long newEstimate, boolean dispatchEvent);

	void updateIssueOnWorklogDelete(User remoteUser, Worklog worklog, Long newEstimate, boolean dispatchEvent);
}
