// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;

/** Project components, by id (ids in creation order). */
public class MemProjectComponentManager implements ProjectComponentManager
{
	private final Map<Long, ProjectComponentImpl> components = new TreeMap<Long, ProjectComponentImpl>();
	private long nextId = 10000;

	// Admin (the assignee type is not kept)
	public synchronized ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId)
	{
		if (projectId == null || name == null || name.trim().isEmpty())
			throw new IllegalArgumentException("A component needs a project and a name");
		for (ProjectComponentImpl c : components.values())
			if (c.getProjectId().equals(projectId) && c.getName().equalsIgnoreCase(name))
				throw new IllegalArgumentException("Component " + name + " already exists in project " + projectId);
		ProjectComponentImpl component = new ProjectComponentImpl(nextId++, projectId, name, description, lead);
		components.put(component.getId(), component);
		return component;
	}

	public synchronized void delete(Long id)
	{
		components.remove(id);
	}

	// API
	public synchronized Collection<ProjectComponent> findAllForProject(Long projectId)
	{
		List<ProjectComponent> ret = new ArrayList<ProjectComponent>();
		for (ProjectComponentImpl c : components.values())
			if (c.getProjectId().equals(projectId))
				ret.add(c);
		return ret;
	}

	/** The components with these ids, sorted by id; unknown ids are left out. */
	public synchronized Collection<ProjectComponent> getComponents(Collection<Long> ids)
	{
		List<ProjectComponent> ret = new ArrayList<ProjectComponent>();
		for (ProjectComponentImpl c : components.values())
			if (ids.contains(c.getId()))
				ret.add(c);
		return ret;
	}

	public synchronized ProjectComponent find(Long id) throws EntityNotFoundException
	{
		ProjectComponent c = id == null ? null : components.get(id);
		if (c == null)
			throw new EntityNotFoundException();
		return c;
	}
}
