// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields;

import java.util.List;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import org.ofbiz.core.entity.GenericValue;

public class CustomFieldUtils
{
	public static List<GenericValue> buildIssueTypes(ConstantsManager constantsManager, String[] issueTypeIds)
	{
		throw new UnsupportedOperationException();
	}

	public static List<JiraContextNode> buildJiraIssueContexts(boolean global, Long[] projectCategoryIds, Long[] projectIds, JiraContextTreeManager treeManager)
	{
		throw new UnsupportedOperationException();
	}
}
