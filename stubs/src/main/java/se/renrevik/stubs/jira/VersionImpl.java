// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Date;
import java.util.Objects;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;

/** A project version as MemVersionManager holds it; equal by id. */
public class VersionImpl implements Version
{
	private final Long id;
	private final Long projectId;
	private String name;
	private String description;
	private Date releaseDate;
	private boolean archived;
	private boolean released;

	public VersionImpl(Long id, Long projectId, String name, String description, Date releaseDate)
	{
		this.id = id;
		this.projectId = projectId;
		this.name = name;
		this.description = description;
		this.releaseDate = releaseDate;
	}

	public Long getId()
	{
		return id;
	}

	public Long getProjectId()
	{
		return projectId;
	}

	public synchronized String getName()
	{
		return name;
	}

	public synchronized void setName(String name)
	{
		this.name = name;
	}

	public synchronized String getDescription()
	{
		return description;
	}

	public synchronized void setDescription(String description)
	{
		this.description = description;
	}

	public synchronized Date getReleaseDate()
	{
		return releaseDate;
	}

	public synchronized void setReleaseDate(Date releaseDate)
	{
		this.releaseDate = releaseDate;
	}

	public synchronized boolean isArchived()
	{
		return archived;
	}

	public synchronized void setArchived(boolean archived)
	{
		this.archived = archived;
	}

	public synchronized boolean isReleased()
	{
		return released;
	}

	public synchronized void setReleased(boolean released)
	{
		this.released = released;
	}

	public Project getProjectObject()
	{
		return ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof VersionImpl && Objects.equals(id, ((VersionImpl) o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
