// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.project;

public class VersionUnarchiveEvent
{
	private final Long versionId;

	public VersionUnarchiveEvent(Long versionId)
	{
		this.versionId = versionId;
	}
}
