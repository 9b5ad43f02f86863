// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.pyxis.greenhopper.GreenHopper;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;
import com.pyxis.greenhopper.jira.configurations.VersionAssociations;

/**
 * GreenHopper's per-project data: version start and end dates, and master versions. A configuration or a board's
 * version associations is a copy that its save writes back.
 */
public class MemGreenHopper implements GreenHopper
{
	private final Map<Long, Map<Long, Date>> startDates = new HashMap<Long, Map<Long, Date>>();
	private final Map<Long, Map<Long, Date>> endDates = new HashMap<Long, Map<Long, Date>>();
	private final Map<Long, Map<Long, Long>> masters = new HashMap<Long, Map<Long, Long>>();

	private static <V> Map<Long, V> copy(Map<Long, Map<Long, V>> all, Long projectId)
	{
		Map<Long, V> map = all.get(projectId);
		return map == null ? new HashMap<Long, V>() : new HashMap<Long, V>(map);
	}

	public synchronized ProjectConfiguration getConfiguration(Project project)
	{
		return new Configuration(project.getId(), copy(startDates, project.getId()), copy(endDates, project.getId()));
	}

	/** The master versions of the project's versions, as a copy that save writes back. */
	public synchronized Associations getVersionAssociations(Long projectId)
	{
		return new Associations(projectId, copy(masters, projectId));
	}

	private synchronized void save(Configuration c)
	{
		startDates.put(c.projectId, new HashMap<Long, Date>(c.starts));
		endDates.put(c.projectId, new HashMap<Long, Date>(c.ends));
	}

	private synchronized void save(Associations a)
	{
		masters.put(a.projectId, new HashMap<Long, Long>(a.masters));
	}

	private static void put(Map<Long, Date> map, Version version, Date date)
	{
		if (date == null)
			map.remove(version.getId());
		else
			map.put(version.getId(), new Date(date.getTime()));
	}

	public class Configuration implements ProjectConfiguration
	{
		private final Long projectId;
		private final Map<Long, Date> starts;
		private final Map<Long, Date> ends;

		Configuration(Long projectId, Map<Long, Date> starts, Map<Long, Date> ends)
		{
			this.projectId = projectId;
			this.starts = starts;
			this.ends = ends;
		}

		public synchronized void save()
		{
			MemGreenHopper.this.save(this);
		}

		public synchronized void setVersionStartDate(Version version, Date date)
		{
			put(starts, version, date);
		}

		public synchronized void setVersionEndDate(Version version, Date date)
		{
			put(ends, version, date);
		}

		public synchronized Date getVersionStartDate(Version version)
		{
			return starts.get(version.getId());
		}

		public synchronized Date getVersionEndDate(Version version)
		{
			return ends.get(version.getId());
		}
	}

	public class Associations implements VersionAssociations
	{
		private final Long projectId;
		private final Map<Long, Long> masters;

		Associations(Long projectId, Map<Long, Long> masters)
		{
			this.projectId = projectId;
			this.masters = masters;
		}

		public synchronized void save()
		{
			MemGreenHopper.this.save(this);
		}

		public synchronized Long getMaster(Long versionId)
		{
			return masters.get(versionId);
		}

		public synchronized void setMaster(Long versionId, Long masterVersionId)
		{
			masters.put(versionId, masterVersionId);
		}

		public synchronized void removeMaster(Long versionId)
		{
			masters.remove(versionId);
		}
	}
}
