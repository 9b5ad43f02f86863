// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

/** A permission in a project is what the project's permission scheme grants (see MemPermissionSchemeManager). */
public class MemPermissionManager implements PermissionManager
{
	private static MemPermissionSchemeManager schemes()
	{
		return ComponentAccessor.getComponent(MemPermissionSchemeManager.class);
	}

	public boolean hasPermission(int permissionId, Project project, ApplicationUser user)
	{
		return project != null && user != null && schemes().grants(((ProjectImpl) project).getPermissionSchemeId(), permissionId, user.getName());
	}

	public Collection<Project> getProjectObjects(int permissionId, User user)
	{
		List<Project> ret = new ArrayList<Project>();
		if (user == null)
			return ret;
		for (Project project : ComponentAccessor.getComponent(ProjectManager.class).getProjectObjects())
			if (schemes().grants(((ProjectImpl) project).getPermissionSchemeId(), permissionId, user.getName()))
				ret.add(project);
		return ret;
	}

	/** Grants the permission in the scheme of this row to the user ("user") or group ("group") named. */
	public void addPermission(int permissionId, GenericValue scheme, String name, String type)
	{
		schemes().addGrant(scheme.getLong("id"), permissionId, type, name);
	}
}
