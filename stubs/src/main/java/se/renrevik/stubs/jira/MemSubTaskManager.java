// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.GenericValue;

// Sub-tasks are sub-task links parent -> sub-task, numbered 0.. per parent.
public class MemSubTaskManager implements SubTaskManager
{
	/**
	 * Sub-tasks are switched on and off only in this field, while Jira keeps the switch as an
	 * application option.
	 */
	private volatile boolean subTasksEnabled = true;

	public MemSubTaskManager()
	{
	}

	private static MemIssueLinkManager links()
	{
		return (MemIssueLinkManager) ComponentAccessor.getComponent(IssueLinkManager.class);
	}

	public boolean isSubTasksEnabled()
	{
		return subTasksEnabled;
	}

	/** Admin: turns sub-tasks on or off (on from the start). */
	public void setSubTasksEnabled(boolean enabled)
	{
		subTasksEnabled = enabled;
	}

	public synchronized void changeParent(Issue subTask, Issue parentIssue, User user)
	{
		Long oldParent = links().getParentId(subTask.getId());
		for (IssueLink link : links().getInwardLinks(subTask.getId()))
			if (link.getIssueLinkType().isSubTaskLinkType())
				links().removeIssueLink(link, user);
		if (oldParent != null)
			resetSequences(oldParent);
		createSubTaskIssueLink(parentIssue, subTask, user);
	}

	public synchronized void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User user)
	{
		links().createIssueLink(parentIssue.getId(), subTaskIssue.getId(), IssueLinkImpl.SUB_TASK, (long) links().getSubTaskIds(parentIssue.getId()).size());
	}

	public synchronized void resetSequences(Issue parentIssue)
	{
		resetSequences(parentIssue.getId());
	}

	private void resetSequences(Long parentId)
	{
		long sequence = 0;
		OfBizDelegator delegator = ComponentAccessor.getComponent(OfBizDelegator.class);
		for (IssueLinkImpl link : links().getOutwardLinks(parentId))
			if (link.getIssueLinkType().isSubTaskLinkType())
			{
				GenericValue row = delegator.findById("IssueLink", link.getId());
				row.set("sequence", sequence++);
				delegator.store(row);
			}
	}
}
