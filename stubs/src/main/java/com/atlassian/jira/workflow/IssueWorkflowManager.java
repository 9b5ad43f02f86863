// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.workflow;

import java.util.Collection;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.loader.ActionDescriptor;

public interface IssueWorkflowManager
{
	Collection<ActionDescriptor> getAvailableActions(Issue issue);
}
