// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.issue;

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

	public IssueEvent(Long eventTypeId, Issue issue, User user, Comment comment, Worklog worklog, GenericValue changeLog)
	{
		this.eventTypeId = eventTypeId;
		this.issue = issue;
		this.user = user;
		this.comment = comment;
		this.worklog = worklog;
		this.changeLog = changeLog;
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
