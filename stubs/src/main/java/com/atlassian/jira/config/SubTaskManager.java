// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.config;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;

public interface SubTaskManager
{
	boolean isSubTasksEnabled();

	void changeParent(Issue subTask, Issue parentIssue, User user) throws RemoveException, CreateException;

	void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User user);

	void resetSequences(Issue parentIssue);
}
