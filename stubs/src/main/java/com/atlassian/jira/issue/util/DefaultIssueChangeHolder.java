// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.util;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.issue.history.ChangeItemBean;

public class DefaultIssueChangeHolder implements IssueChangeHolder
{
	private final List<ChangeItemBean> changeItems = new ArrayList<ChangeItemBean>();
	private boolean subtasksUpdated = false;

	public DefaultIssueChangeHolder()
	{
	}

	public List<ChangeItemBean> getChangeItems()
	{
		return changeItems;
	}

	public void addChangeItem(ChangeItemBean changeItem)
	{
		changeItems.add(changeItem);
	}

	public boolean isSubtasksUpdated()
	{
		return subtasksUpdated;
	}
}
