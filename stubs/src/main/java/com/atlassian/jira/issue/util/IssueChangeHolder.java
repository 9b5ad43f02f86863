// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.util;

import java.util.List;

import com.atlassian.jira.issue.history.ChangeItemBean;

public interface IssueChangeHolder
{
	List<ChangeItemBean> getChangeItems();

	void addChangeItem(ChangeItemBean changeItem);

	boolean isSubtasksUpdated();
}
