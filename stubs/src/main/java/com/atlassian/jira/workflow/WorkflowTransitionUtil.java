// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.workflow;

import java.util.Map;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.loader.ActionDescriptor;

public interface WorkflowTransitionUtil
{
	void setIssue(MutableIssue issue);

	void setAction(int actionId);

	ActionDescriptor getActionDescriptor();

	boolean hasScreen();

	FieldScreenRenderer getFieldScreenRenderer();

	void setParams(Map params);

	ErrorCollection validate();
}
