// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import org.ofbiz.core.entity.GenericValue;

public class CustomFieldUtils
{
	/** "-1" (all issue types) gives a null entry; only that id is supported. */
	public static List<GenericValue> buildIssueTypes(ConstantsManager constantsManager, String[] issueTypeIds)
	{
		List<GenericValue> ret = new ArrayList<GenericValue>();
		for (String id : issueTypeIds)
		{
			if (!"-1".equals(id))
				throw new UnsupportedOperationException("issue type " + id);
			ret.add(null);
		}
		return ret;
	}

	/** The global context, or else one context per project id. */
	public static List<JiraContextNode> buildJiraIssueContexts(boolean global, Long[] projectCategoryIds, Long[] projectIds, JiraContextTreeManager treeManager)
	{
		List<JiraContextNode> ret = new ArrayList<JiraContextNode>();
		if (global)
			ret.add(treeManager.getRootNode());
		else if (projectIds != null)
			for (Long projectId : projectIds)
				ret.add(treeManager.getProjectNode(projectId));
		return ret;
	}
}
