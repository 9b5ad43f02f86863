// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.worklog;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.roles.ProjectRoleManager;

public class DefaultWorklogManager implements WorklogManager
{
	private final ProjectRoleManager projectRoleManager;
	private final WorklogStore worklogStore;
	private final TimeTrackingIssueUpdater timeTrackingIssueUpdater;

	public DefaultWorklogManager(ProjectRoleManager projectRoleManager, WorklogStore worklogStore, TimeTrackingIssueUpdater timeTrackingIssueUpdater)
	{
		this.projectRoleManager = projectRoleManager;
		this.worklogStore = worklogStore;
		this.timeTrackingIssueUpdater = timeTrackingIssueUpdater;
	}

	// Stores the worklog, then lets the TimeTrackingIssueUpdater update the issue (time spent, history, event).
	public Worklog create(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent)
	{
		if (worklog == null || worklog.getIssue() == null)
			throw new IllegalArgumentException("A worklog with an issue is needed");
		Worklog created = worklogStore.create(worklog);
		timeTrackingIssueUpdater.updateIssueOnWorklogCreate(user, created, newEstimate, dispatchEvent);
		return created;
	}
}
