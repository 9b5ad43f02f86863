// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

/** A workflow: steps (each linked to a status) with actions leading to other steps. */
public class JiraWorkflowImpl implements JiraWorkflow
{
	private final String description;
	/**
	 * Set once when the workflow object is built, so adding steps or actions later does not change
	 * what getUpdatedDate() reports.
	 */
	private final Date updated = new Date();
	private final WorkflowDescriptor descriptor;
	private final Map<Integer, String> stepStatus = new LinkedHashMap<Integer, String>();

	public JiraWorkflowImpl(String name, String description)
	{
		this.description = description;
		this.descriptor = new WorkflowDescriptor(name);
	}

	public synchronized void addStep(int stepId, String name, String statusId)
	{
		descriptor.getSteps().add(new StepDescriptor(stepId, name));
		stepStatus.put(stepId, statusId);
	}

	public synchronized void addAction(int fromStepId, int actionId, String name, int toStepId)
	{
		getStep(fromStepId).getActions().add(new ActionDescriptor(actionId, name, toStepId));
	}

	public synchronized StepDescriptor getStep(int stepId)
	{
		for (StepDescriptor step : descriptor.getSteps())
			if (step.getId() == stepId)
				return step;
		throw new IllegalArgumentException("No step " + stepId + " in workflow " + getName());
	}

	/** The steps linked to the status with this id. */
	public synchronized List<StepDescriptor> getStepsForStatus(String statusId)
	{
		List<StepDescriptor> ret = new ArrayList<StepDescriptor>();
		for (StepDescriptor step : descriptor.getSteps())
			if (stepStatus.get(step.getId()).equals(statusId))
				ret.add(step);
		return ret;
	}

	public String getName()
	{
		return descriptor.getName();
	}

	public String getDescription()
	{
		return description;
	}

	public String getMode()
	{
		// Fixed in this stub, so a workflow here never reports draft mode, as Jira's can.
		return "live";
	}

	public Date getUpdatedDate()
	{
		return updated;
	}

	public WorkflowDescriptor getDescriptor()
	{
		return descriptor;
	}

	/** Every action of every step, once per action id, in step order. */
	public synchronized Collection<ActionDescriptor> getAllActions()
	{
		// Only actions attached to steps are gathered here, while Jira's workflow also returns its
		// initial and global actions.
		Map<Integer, ActionDescriptor> ret = new LinkedHashMap<Integer, ActionDescriptor>();
		for (StepDescriptor step : descriptor.getSteps())
			for (ActionDescriptor action : step.getActions())
				ret.putIfAbsent(action.getId(), action);
		return new ArrayList<ActionDescriptor>(ret.values());
	}

	public synchronized Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action)
	{
		List<StepDescriptor> ret = new ArrayList<StepDescriptor>();
		for (StepDescriptor step : descriptor.getSteps())
			if (step.getId() == action.getToStep())
				ret.add(step);
		return ret;
	}

	/** The linked statuses in step order, each once. */
	public synchronized List<Status> getLinkedStatusObjects()
	{
		List<Status> ret = new ArrayList<Status>();
		for (String statusId : new LinkedHashSet<String>(stepStatus.values()))
			ret.add(status(statusId));
		return ret;
	}

	public synchronized Status getLinkedStatusObject(StepDescriptor step)
	{
		String statusId = stepStatus.get(step.getId());
		return statusId == null ? null : status(statusId);
	}

	private static Status status(String id)
	{
		return ComponentAccessor.getComponent(ConstantsManager.class).getStatusObject(id);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
