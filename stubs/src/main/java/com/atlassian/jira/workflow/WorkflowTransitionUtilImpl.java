// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.workflow;

import java.util.Map;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.loader.ActionDescriptor;

/**
 * Every method here throws, whereas Jira's WorkflowTransitionUtilImpl sets up and validates a
 * transition on an issue.
 */
public class WorkflowTransitionUtilImpl implements WorkflowTransitionUtil
{
	public void setIssue(MutableIssue issue)
	{
		throw new UnsupportedOperationException();
	}

	public void setAction(int actionId)
	{
		throw new UnsupportedOperationException();
	}

	public ActionDescriptor getActionDescriptor()
	{
		throw new UnsupportedOperationException();
	}

	public boolean hasScreen()
	{
		throw new UnsupportedOperationException();
	}

	public FieldScreenRenderer getFieldScreenRenderer()
	{
		throw new UnsupportedOperationException();
	}

	public void setParams(Map params)
	{
		throw new UnsupportedOperationException();
	}

	public ErrorCollection validate()
	{
		throw new UnsupportedOperationException();
	}
}
