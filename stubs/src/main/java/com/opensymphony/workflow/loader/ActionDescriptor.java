// Stand-in for osworkflow's workflow descriptors (the served 2.7.0 lacks WorkflowDescriptor.getName), written from the plugin's calls.
package com.opensymphony.workflow.loader;

public class ActionDescriptor
{
	private final int id;
	private final String name;
	private final int toStep;

	/** An action leading to the step with id toStep (its unconditional result). */
	public ActionDescriptor(int id, String name, int toStep)
	{
		this.id = id;
		this.name = name;
		this.toStep = toStep;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getToStep()
	{
		return toStep;
	}
}
