// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.changehistory;

import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

public interface ChangeHistoryManager
{
	List<ChangeHistory> getChangeHistoriesForUser(Issue issue, User user);
}
