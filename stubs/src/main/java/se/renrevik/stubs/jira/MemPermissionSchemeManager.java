// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.EntityUtils;
import com.atlassian.jira.permission.PermissionContext;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import org.ofbiz.core.entity.GenericValue;

/**
 * Permission schemes ("PermissionScheme" rows: id, name) and their grants ("SchemePermissions" rows: scheme,
 * permission, type, parameter). A grant of type "group" is for the members of the group named by its parameter,
 * one of type "user" for the user named by it.
 */
public class MemPermissionSchemeManager implements PermissionSchemeManager
{
	private final Map<Long, GenericValue> schemes = new HashMap<Long, GenericValue>();
	private final List<GenericValue> grants = new ArrayList<GenericValue>();

	// Admin
	public synchronized GenericValue addScheme(Long id, String name)
	{
		if (schemes.containsKey(id))
			throw new IllegalArgumentException("Duplicate permission scheme " + id);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", id);
		fields.put("name", name);
		GenericValue scheme = EntityUtils.createValue("PermissionScheme", fields);
		schemes.put(id, scheme);
		return scheme;
	}

	public synchronized void addGrant(Long schemeId, int permissionId, String type, String parameter)
	{
		if (!schemes.containsKey(schemeId))
			throw new IllegalArgumentException("No permission scheme " + schemeId);
		if (!"group".equals(type) && !"user".equals(type))
			throw new IllegalArgumentException("Grant type must be group or user: " + type);
		if (isGranted(schemeId, permissionId, type, parameter))
			return;
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("scheme", schemeId);
		fields.put("permission", Long.valueOf(permissionId));
		fields.put("type", type);
		fields.put("parameter", parameter);
		grants.add(EntityUtils.createValue("SchemePermissions", fields));
	}

	private boolean isGranted(Long schemeId, int permissionId, String type, String parameter)
	{
		for (GenericValue g : grants)
			if (g.getLong("scheme").equals(schemeId) && g.getLong("permission") == permissionId && g.getString("type").equals(type) && g.getString("parameter").equalsIgnoreCase(parameter))
				return true;
		return false;
	}

	/** Whether the scheme grants the permission to the user named. */
	public synchronized boolean grants(Long schemeId, int permissionId, String userName)
	{
		if (schemeId == null || userName == null)
			return false;
		MemCrowdService crowd = ComponentAccessor.getComponent(MemCrowdService.class);
		for (GenericValue g : grants)
		{
			if (!g.getLong("scheme").equals(schemeId) || g.getLong("permission") != permissionId)
				continue;
			String parameter = g.getString("parameter");
			if ("user".equals(g.getString("type")) ? parameter.equalsIgnoreCase(userName) : crowd.isMember(userName, parameter))
				return true;
		}
		return false;
	}

	private static ProjectImpl project(Long projectId)
	{
		return (ProjectImpl) ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId);
	}

	// API
	/** The Crowd users the permission is granted to in the context's project, by name. */
	public Collection<User> getUsers(Long permissionId, PermissionContext ctx)
	{
		ProjectImpl project = project(((PermissionContextImpl) ctx).getProjectId());
		List<User> ret = new ArrayList<User>();
		if (project == null)
			return ret;
		for (UserImpl user : ComponentAccessor.getComponent(MemCrowdService.class).getUsers())
			if (grants(project.getPermissionSchemeId(), permissionId.intValue(), user.getName()))
				ret.add(user);
		return ret;
	}

	/** The permission scheme of the project of this row (a list of one, or empty). */
	public synchronized List<GenericValue> getSchemes(GenericValue projectRow)
	{
		List<GenericValue> ret = new ArrayList<GenericValue>();
		ProjectImpl project = projectRow == null ? null : project(projectRow.getLong("id"));
		if (project != null && schemes.containsKey(project.getPermissionSchemeId()))
			ret.add(schemes.get(project.getPermissionSchemeId()));
		return ret;
	}
}
