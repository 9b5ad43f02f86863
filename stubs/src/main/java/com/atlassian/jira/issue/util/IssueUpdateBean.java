// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.util;

import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import org.ofbiz.core.entity.GenericValue;

public class IssueUpdateBean
{
	private final GenericValue changedIssue;
	private final GenericValue originalIssue;
	private final Long eventTypeId;
	private final User user;
	private Comment comment;
	private Worklog worklog;
	private Map params;
	private List changeItems;
	private boolean dispatchEvent = true;
	private boolean sendMail = true;

	public IssueUpdateBean(GenericValue changedIssue, GenericValue originalIssue, Long eventTypeId, User user)
	{
		this.changedIssue = changedIssue;
		this.originalIssue = originalIssue;
		this.eventTypeId = eventTypeId;
		this.user = user;
	}

	public GenericValue getChangedIssue()
	{
		return changedIssue;
	}

	public GenericValue getOriginalIssue()
	{
		return originalIssue;
	}

	public Long getEventTypeId()
	{
		return eventTypeId;
	}

	public User getUser()
	{
		return user;
	}

	/**
	 * In this stub the comment has no setter, so it stays null; Jira's IssueUpdateBean also offers
	 * setComment to attach one.
	 */
	public Comment getComment()
	{
		return comment;
	}

	public Worklog getWorklog()
	{
		return worklog;
	}

	public void setWorklog(Worklog worklog)
	{
		this.worklog = worklog;
	}

	public Map getParams()
	{
		return params;
	}

	public void setParams(Map params)
	{
		this.params = params;
	}

	public List getChangeItems()
	{
		return changeItems;
	}

	public void setChangeItems(List changeItems)
	{
		this.changeItems = changeItems;
	}

	public boolean isDispatchEvent()
	{
		return dispatchEvent;
	}

	public void setDispatchEvent(boolean dispatchEvent)
	{
		this.dispatchEvent = dispatchEvent;
	}

	public boolean isSendMail()
	{
		return sendMail;
	}
}
