// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.project;

public class VersionArchiveEvent
{
	private final Long versionId;

	public VersionArchiveEvent(Long versionId)
	{
		this.versionId = versionId;
	}
}
