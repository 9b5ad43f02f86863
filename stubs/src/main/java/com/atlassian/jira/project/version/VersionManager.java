// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.project.version;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface VersionManager
{
	Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion);

	void archiveVersion(Version version, boolean archive);

	void deleteVersion(Version version);

	Version getVersion(Long id);

	List<Version> getVersions(Long projectId);

	List<Version> getVersions(List<Long> ids);

	Collection<Version> getAllVersions();
}
