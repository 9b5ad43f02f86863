// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

/** A field's context: projects (none = global) and issue type ids (a null entry = all types), with one config. */
public class FieldConfigSchemeImpl implements FieldConfigScheme
{
	private final Long id;
	private final String name;
	private final List<Long> projectIds;
	private final List<String> issueTypeIds;
	private final FieldConfigImpl config;

	public FieldConfigSchemeImpl(Long id, String name, List<Long> projectIds, List<String> issueTypeIds)
	{
		this.id = id;
		this.name = name;
		this.projectIds = projectIds;
		this.issueTypeIds = issueTypeIds;
		this.config = new FieldConfigImpl(id);
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isGlobal()
	{
		return projectIds.isEmpty();
	}

	public FieldConfig getOneAndOnlyConfig()
	{
		return config;
	}

	public List<Project> getAssociatedProjectObjects()
	{
		List<Project> ret = new ArrayList<Project>();
		for (Long projectId : projectIds)
			ret.add(ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId));
		return ret;
	}

	public Collection<IssueType> getAssociatedIssueTypeObjects()
	{
		List<IssueType> ret = new ArrayList<IssueType>();
		for (String typeId : issueTypeIds)
			ret.add(typeId == null ? null : ComponentAccessor.getComponent(ConstantsManager.class).getIssueTypeObject(typeId));
		return ret;
	}

	/** A null project matches only a global scheme, a null issue type only one for all types. */
	public boolean matches(Long projectId, String issueTypeId)
	{
		return (isGlobal() || projectIds.contains(projectId)) && (issueTypeIds.contains(null) || (issueTypeId != null && issueTypeIds.contains(issueTypeId)));
	}
}
