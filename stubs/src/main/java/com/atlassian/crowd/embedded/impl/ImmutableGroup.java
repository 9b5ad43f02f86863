// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Group;

public class ImmutableGroup implements Group
{
	private final String name;

	public ImmutableGroup(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
