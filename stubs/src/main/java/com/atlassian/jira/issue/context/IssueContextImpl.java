// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.context;

public class IssueContextImpl
{
	private final Long projectId;
	private final String issueTypeId;

	public IssueContextImpl(Long projectId, String issueTypeId)
	{
		this.projectId = projectId;
		this.issueTypeId = issueTypeId;
	}

	public Long getProjectId()
	{
		return projectId;
	}

	public String getIssueTypeId()
	{
		return issueTypeId;
	}
}
