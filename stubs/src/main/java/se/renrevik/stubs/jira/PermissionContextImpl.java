// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.permission.PermissionContext;

/** The project a permission is asked about. */
public class PermissionContextImpl implements PermissionContext
{
	private final Long projectId;

	public PermissionContextImpl(Long projectId)
	{
		this.projectId = projectId;
	}

	public Long getProjectId()
	{
		return projectId;
	}
}
