// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

/** The actions of the steps of the issue's workflow that are linked to the issue's status. */
public class MemIssueWorkflowManager implements IssueWorkflowManager
{
	public Collection<ActionDescriptor> getAvailableActions(Issue issue)
	{
		List<ActionDescriptor> ret = new ArrayList<ActionDescriptor>();
		JiraWorkflowImpl workflow = (JiraWorkflowImpl) ComponentAccessor.getComponent(WorkflowManager.class).getWorkflow(issue);
		if (workflow == null || issue.getStatusObject() == null)
			return ret;
		for (StepDescriptor step : workflow.getStepsForStatus(issue.getStatusObject().getId()))
			ret.addAll(step.getActions());
		return ret;
	}
}
