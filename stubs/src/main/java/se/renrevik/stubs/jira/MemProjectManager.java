// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.entity.EntityUtils;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

/** Projects as "Project" rows, by id. */
public class MemProjectManager implements ProjectManager
{
	private final Map<Long, ProjectImpl> projects = new TreeMap<Long, ProjectImpl>();

	// Admin: a project with its workflow scheme and permission scheme (ids, may be null)
	public synchronized Project addProject(Long id, String key, String name, String lead, String description, String url, Long workflowSchemeId, Long permissionSchemeId)
	{
		if (projects.containsKey(id) || getProjectObjByKey(key) != null)
			throw new IllegalArgumentException("Duplicate project " + id + " / " + key);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", id);
		fields.put("key", key);
		fields.put("name", name);
		fields.put("lead", lead);
		fields.put("description", description);
		fields.put("url", url);
		fields.put("workflowscheme", workflowSchemeId);
		fields.put("permissionscheme", permissionSchemeId);
		ProjectImpl project = new ProjectImpl(EntityUtils.createValue("Project", fields));
		projects.put(id, project);
		return project;
	}

	// API
	public synchronized List<Project> getProjectObjects()
	{
		return new ArrayList<Project>(projects.values());
	}

	public synchronized Project getProjectObj(Long id)
	{
		return id == null ? null : projects.get(id);
	}

	public synchronized Project getProjectObjByKey(String key)
	{
		for (ProjectImpl project : projects.values())
			if (project.getKey().equalsIgnoreCase(key))
				return project;
		return null;
	}
}
