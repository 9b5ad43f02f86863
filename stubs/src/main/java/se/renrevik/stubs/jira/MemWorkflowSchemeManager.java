// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.EntityUtils;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import org.ofbiz.core.entity.GenericValue;

/**
 * Workflow schemes ("WorkflowScheme" rows: id, name) and their entities ("WorkflowSchemeEntity" rows: scheme,
 * issuetype, workflow), mapping an issue type id to a workflow name; issue type "0" is the scheme's default.
 */
public class MemWorkflowSchemeManager implements WorkflowSchemeManager
{
	private final Map<Long, GenericValue> schemes = new TreeMap<Long, GenericValue>();
	private final List<GenericValue> entities = new ArrayList<GenericValue>();

	// Admin
	public synchronized GenericValue addScheme(Long id, String name)
	{
		if (schemes.containsKey(id))
			throw new IllegalArgumentException("Duplicate workflow scheme " + id);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", id);
		fields.put("name", name);
		GenericValue scheme = EntityUtils.createValue("WorkflowScheme", fields);
		schemes.put(id, scheme);
		return scheme;
	}

	public synchronized void addEntity(Long schemeId, String issueTypeId, String workflowName)
	{
		if (!schemes.containsKey(schemeId))
			throw new IllegalArgumentException("No workflow scheme " + schemeId);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("scheme", schemeId);
		fields.put("issuetype", issueTypeId);
		fields.put("workflow", workflowName);
		entities.add(EntityUtils.createValue("WorkflowSchemeEntity", fields));
	}

	/** The workflow name the scheme gives the issue type (else its default), or null. */
	public synchronized String getWorkflowName(Long schemeId, String issueTypeId)
	{
		String ret = null;
		for (GenericValue e : entities)
		{
			if (!e.getLong("scheme").equals(schemeId))
				continue;
			if (e.getString("issuetype").equals(issueTypeId))
				return e.getString("workflow");
			if (e.getString("issuetype").equals("0"))
				ret = e.getString("workflow");
		}
		// With no entity for the issue type and no "0" default, this stub gives null, where Jira
		// falls back to its built-in default workflow.
		return ret;
	}

	/** Whether some project uses a scheme naming this workflow. */
	public synchronized boolean isActive(String workflowName)
	{
		for (GenericValue scheme : getSchemesForWorkflowName(workflowName))
			if (!getProjects(new SchemeImpl(scheme)).isEmpty())
				return true;
		return false;
	}

	private List<GenericValue> getSchemesForWorkflowName(String workflowName)
	{
		List<GenericValue> ret = new ArrayList<GenericValue>();
		for (GenericValue scheme : schemes.values())
			for (GenericValue e : entities)
				if (e.getLong("scheme").equals(scheme.getLong("id")) && e.getString("workflow").equals(workflowName))
				{
					ret.add(scheme);
					break;
				}
		return ret;
	}

	// API
	public synchronized Collection<GenericValue> getSchemesForWorkflow(JiraWorkflow workflow)
	{
		return getSchemesForWorkflowName(workflow.getName());
	}

	public synchronized List<GenericValue> getEntities(GenericValue scheme)
	{
		List<GenericValue> ret = new ArrayList<GenericValue>();
		for (GenericValue e : entities)
			if (e.getLong("scheme").equals(scheme.getLong("id")))
				ret.add(e);
		return ret;
	}

	public List<Project> getProjects(Scheme scheme)
	{
		List<Project> ret = new ArrayList<Project>();
		for (Project project : ComponentAccessor.getComponent(ProjectManager.class).getProjectObjects())
			if (scheme.getId().equals(((ProjectImpl) project).getWorkflowSchemeId()))
				ret.add(project);
		return ret;
	}
}
