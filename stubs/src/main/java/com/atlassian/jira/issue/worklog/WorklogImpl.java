// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.worklog;

import java.util.Date;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;

public class WorklogImpl implements Worklog
{
	private final WorklogManager worklogManager;
	private final Issue issue;
	private final Long id;
	private final String author;
	private final String comment;
	private final Date startDate;
	private final String groupLevel;
	private final Long roleLevelId;
	private final Long timeSpent;

	public WorklogImpl(WorklogManager worklogManager, Issue issue, Long id, String author, String comment, Date startDate, String groupLevel, Long roleLevelId, Long timeSpent)
	{
		this.worklogManager = worklogManager;
		this.issue = issue;
		this.id = id;
		this.author = author;
		this.comment = comment;
		this.startDate = startDate;
		this.groupLevel = groupLevel;
		this.roleLevelId = roleLevelId;
		this.timeSpent = timeSpent;
	}

	public Long getId()
	{
		return id;
	}

	public Issue getIssue()
	{
		return issue;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getComment()
	{
		return comment;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Long getTimeSpent()
	{
		return timeSpent;
	}

	public String getGroupLevel()
	{
		return groupLevel;
	}

	public Long getRoleLevelId()
	{
		return roleLevelId;
	}

	/**
	 * Jira's WorklogImpl returns the project role for roleLevelId, while this stub throws on every
	 * call, even with no role level.
	 */
	public ProjectRole getRoleLevel()
	{
		// Resolving the role id needs Jira's role store.
		throw new UnsupportedOperationException();
	}
}
