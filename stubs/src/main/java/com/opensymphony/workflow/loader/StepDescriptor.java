// Stand-in for osworkflow's workflow descriptors (the served 2.7.0 lacks WorkflowDescriptor.getName), written from the plugin's calls.
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

public class StepDescriptor
{
	private final int id;
	private final String name;
	private final List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();

	public StepDescriptor(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public List<ActionDescriptor> getActions()
	{
		return actions;
	}
}
