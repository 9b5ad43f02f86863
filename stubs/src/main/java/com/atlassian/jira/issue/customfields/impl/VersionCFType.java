// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.impl;

import se.renrevik.stubs.jira.CFType;

public class VersionCFType extends CFType
{
	private final boolean multiple;

	public VersionCFType()
	{
		this(false);
	}

	public VersionCFType(boolean multiple)
	{
		this.multiple = multiple;
	}

	public boolean isMultiple()
	{
		return multiple;
	}
}
