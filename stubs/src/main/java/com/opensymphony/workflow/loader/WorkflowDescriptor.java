// Stand-in for osworkflow's workflow descriptors (the served 2.7.0 lacks WorkflowDescriptor.getName), written from the plugin's calls.
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

public class WorkflowDescriptor
{
	private final String name;
	private final List<StepDescriptor> steps = new ArrayList<StepDescriptor>();

	public WorkflowDescriptor(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public List<StepDescriptor> getSteps()
	{
		return steps;
	}
}
