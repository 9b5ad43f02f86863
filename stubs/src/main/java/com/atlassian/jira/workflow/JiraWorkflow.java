// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.workflow;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

public interface JiraWorkflow
{
	String getName();

	String getDescription();

	String getMode();

	Date getUpdatedDate();

	WorkflowDescriptor getDescriptor();

	Collection<ActionDescriptor> getAllActions();

	Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action);

	List<Status> getLinkedStatusObjects();

	Status getLinkedStatusObject(StepDescriptor step);
}
