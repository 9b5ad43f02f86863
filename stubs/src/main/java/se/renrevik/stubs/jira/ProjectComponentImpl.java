// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Objects;

import com.atlassian.jira.bc.project.component.ProjectComponent;

/** A project component; equal by id. */
public class ProjectComponentImpl implements ProjectComponent
{
	/**
	 * Unlike Jira's components, this one holds no assignee type, because
	 * MemProjectComponentManager.create drops the one it is given.
	 */
	private final Long id;
	private final Long projectId;
	private final String name;
	private final String description;
	private final String lead;

	public ProjectComponentImpl(Long id, Long projectId, String name, String description, String lead)
	{
		this.id = id;
		this.projectId = projectId;
		this.name = name;
		this.description = description;
		this.lead = lead;
	}

	public Long getId()
	{
		return id;
	}

	public Long getProjectId()
	{
		return projectId;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getLead()
	{
		return lead;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProjectComponentImpl && Objects.equals(id, ((ProjectComponentImpl) o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
