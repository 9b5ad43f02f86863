// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;

public interface Worklog
{
	Long getId();

	Issue getIssue();

	Long getTimeSpent();

	String getGroupLevel();

	Long getRoleLevelId();

	ProjectRole getRoleLevel();
}
