// Stand-in for osworkflow's workflow descriptors (the served 2.7.0 lacks WorkflowDescriptor.getName), written from the plugin's calls.
package com.opensymphony.workflow.loader;

public class ActionDescriptor
{
	private final int id;
	private final String name;

	public ActionDescriptor(int id, String name)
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
}
