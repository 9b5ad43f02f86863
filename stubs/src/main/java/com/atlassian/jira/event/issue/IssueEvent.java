// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.issue;

import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import org.ofbiz.core.entity.GenericValue;

public class IssueEvent
{
	private final Long eventTypeId;
	private final Issue issue;
	private final User user;
	private final Comment comment;
	private final Worklog worklog;
	private final GenericValue changeLog;
	private final Map params;
	private final boolean sendMail;

	public IssueEvent(Long eventTypeId, Issue issue, User user, Comment comment, Worklog worklog, GenericValue changeLog)
	{
		this(eventTypeId, issue, user, comment, worklog, changeLog, null, true);
	}

	public IssueEvent(Long eventTypeId, Issue issue, User user, Comment comment, Worklog worklog, GenericValue changeLog, Map params, boolean sendMail)
	{
		this.eventTypeId = eventTypeId;
		this.issue = issue;
		this.user = user;
		this.comment = comment;
		this.worklog = worklog;
		this.changeLog = changeLog;
		this.params = params;
		this.sendMail = sendMail;
	}

	public Map getParams()
	{
		return params;
	}

	public boolean isSendMail()
	{
		return sendMail;
	}

	public Long getEventTypeId()
	{
		return eventTypeId;
	}

	public Issue getIssue()
	{
		return issue;
	}

	public User getUser()
	{
		return user;
	}

	public Comment getComment()
	{
		return comment;
	}

	public Worklog getWorklog()
	{
		return worklog;
	}

	public GenericValue getChangeLog()
	{
		return changeLog;
	}
}
