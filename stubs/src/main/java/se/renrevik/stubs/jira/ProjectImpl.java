// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Objects;

import com.atlassian.jira.project.Project;
import org.ofbiz.core.entity.GenericValue;

/** A project over its "Project" row (id, key, name, lead, description, url, permissionscheme, workflowscheme). */
public class ProjectImpl implements Project
{
	private final GenericValue row;

	public ProjectImpl(GenericValue row)
	{
		this.row = row;
	}

	public Long getId()
	{
		return row.getLong("id");
	}

	public String getKey()
	{
		return row.getString("key");
	}

	public String getName()
	{
		return row.getString("name");
	}

	public String getDescription()
	{
		return row.getString("description");
	}

	public String getLeadUserName()
	{
		return row.getString("lead");
	}

	public String getUrl()
	{
		return row.getString("url");
	}

	public GenericValue getGenericValue()
	{
		return row;
	}

	public Long getPermissionSchemeId()
	{
		return row.getLong("permissionscheme");
	}

	public Long getWorkflowSchemeId()
	{
		return row.getLong("workflowscheme");
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProjectImpl && Objects.equals(getId(), ((ProjectImpl) o).getId());
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(getId());
	}

	@Override
	public String toString()
	{
		return getKey();
	}
}
