// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.context.manager;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.project.ProjectManager;

public class JiraContextTreeManager
{
	private final ProjectManager projectManager;
	private final ConstantsManager constantsManager;

	public JiraContextTreeManager(ProjectManager projectManager, ConstantsManager constantsManager)
	{
		this.projectManager = projectManager;
		this.constantsManager = constantsManager;
	}

	public JiraContextNode getRootNode()
	{
		return () -> null;
	}

	public JiraContextNode getProjectNode(Long projectId)
	{
		return () -> projectId;
	}
}
