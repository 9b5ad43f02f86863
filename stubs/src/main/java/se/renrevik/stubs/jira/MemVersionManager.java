// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

/** Project versions, by id (ids in creation order). */
public class MemVersionManager implements VersionManager
{
	private final Map<Long, VersionImpl> versions = new TreeMap<Long, VersionImpl>();
	private long nextId = 10000;

	public synchronized Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion)
	{
		if (projectId == null || name == null || name.trim().isEmpty())
			throw new IllegalArgumentException("A version needs a project and a name");
		for (VersionImpl v : versions.values())
			if (v.getProjectId().equals(projectId) && v.getName().equalsIgnoreCase(name))
				throw new IllegalArgumentException("Version " + name + " already exists in project " + projectId);
		VersionImpl version = new VersionImpl(nextId++, projectId, name, description, releaseDate);
		versions.put(version.getId(), version);
		return version;
	}

	public synchronized void archiveVersion(Version version, boolean archive)
	{
		VersionImpl stored = versions.get(version.getId());
		if (stored != null)
			stored.setArchived(archive);
	}

	// Admin
	public synchronized void releaseVersion(Version version, boolean release)
	{
		VersionImpl stored = versions.get(version.getId());
		if (stored != null)
			stored.setReleased(release);
	}

	/** Writes the given versions' name, description, release date, archived and released state back to the stored ones. */
	public synchronized void store(Collection<Version> changed)
	{
		for (Version v : changed)
		{
			VersionImpl stored = versions.get(v.getId());
			if (stored == null || stored == v)
				continue;
			stored.setName(v.getName());
			stored.setDescription(v.getDescription());
			stored.setReleaseDate(v.getReleaseDate());
			stored.setArchived(v.isArchived());
			stored.setReleased(v.isReleased());
		}
	}

	public synchronized void deleteVersion(Version version)
	{
		versions.remove(version.getId());
	}

	public synchronized Version getVersion(Long id)
	{
		return id == null ? null : versions.get(id);
	}

	public synchronized List<Version> getVersions(Long projectId)
	{
		List<Version> ret = new ArrayList<Version>();
		for (VersionImpl v : versions.values())
			if (v.getProjectId().equals(projectId))
				ret.add(v);
		return ret;
	}

	/** The versions with these ids, in the order of the ids; unknown ids are left out. */
	public synchronized List<Version> getVersions(List<Long> ids)
	{
		List<Version> ret = new ArrayList<Version>();
		for (Long id : ids)
			if (versions.containsKey(id))
				ret.add(versions.get(id));
		return ret;
	}

	public synchronized Collection<Version> getAllVersions()
	{
		return new ArrayList<Version>(versions.values());
	}
}
