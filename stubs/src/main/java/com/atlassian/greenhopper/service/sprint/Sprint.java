// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.greenhopper.service.sprint;

public class Sprint
{
	private String name;

	public String getName()
	{
		return name;
	}
}
