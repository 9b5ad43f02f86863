// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.plugin;

public class PluginInformation
{
	private String version;

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
}
