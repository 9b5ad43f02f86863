// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.permission.PermissionContext;
import com.atlassian.jira.permission.PermissionContextFactory;
import org.ofbiz.core.entity.GenericValue;

/** A permission context for the project of a project row. */
public class MemPermissionContextFactory implements PermissionContextFactory
{
	public PermissionContext getPermissionContext(GenericValue projectGV)
	{
		return new PermissionContextImpl(projectGV == null ? null : projectGV.getLong("id"));
	}
}
