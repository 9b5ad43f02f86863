// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.workflow;

import java.util.Collection;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;

public interface WorkflowManager
{
	Collection<JiraWorkflow> getActiveWorkflows();

	JiraWorkflow getWorkflow(Issue issue);

	JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

	void migrateIssueToWorkflow(MutableIssue issue, JiraWorkflow workflow, Status status);
}
