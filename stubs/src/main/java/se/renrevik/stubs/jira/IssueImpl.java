// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

/**
 * An issue over its "Issue" row (shared with whoever handed the row in, as getGenericValue() returns it). System
 * fields live in the row; custom field values, components and versions set on this object are pending until
 * MemIssueManager stores them (createIssueObject, updateIssue or store()); unset ones are read from the store.
 */
public class IssueImpl implements MutableIssue
{
	private final GenericValue gv;
	final Map<String, Object> pendingValues = new HashMap<String, Object>();
	final Map<String, CustomField> pendingFields = new HashMap<String, CustomField>();
	List<Long> pendingComponents, pendingVersions, pendingFixVersions;

	public IssueImpl(GenericValue gv)
	{
		this.gv = gv;
	}

	static MemIssueManager manager()
	{
		return ComponentAccessor.getComponent(MemIssueManager.class);
	}

	// Takes over everything stored for the issue as pending, so the object still answers after the rows are gone.
	void detach()
	{
		MemIssueManager.Extras extras = manager().extras(getId());
		for (Map.Entry<String, Object> value : extras.values.entrySet())
			if (!pendingValues.containsKey(value.getKey()))
				pendingValues.put(value.getKey(), value.getValue());
		pendingComponents = pendingComponents != null ? pendingComponents : extras.components;
		pendingVersions = pendingVersions != null ? pendingVersions : extras.versions;
		pendingFixVersions = pendingFixVersions != null ? pendingFixVersions : extras.fixVersions;
	}

	public Long getId()
	{
		return gv.getLong("id");
	}

	public String getKey()
	{
		return gv.getString("key");
	}

	public String getSummary()
	{
		return gv.getString("summary");
	}

	public String getDescription()
	{
		return gv.getString("description");
	}

	public String getEnvironment()
	{
		return gv.getString("environment");
	}

	public GenericValue getGenericValue()
	{
		return gv;
	}

	public GenericValue getProject()
	{
		Project project = getProjectObject();
		return project == null ? null : project.getGenericValue();
	}

	public Project getProjectObject()
	{
		Long id = gv.getLong("project");
		return id == null ? null : ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(id);
	}

	public Issue getParentObject()
	{
		Long parentId = getId() == null ? null : ((MemIssueLinkManager) ComponentAccessor.getComponent(IssueLinkManager.class)).getParentId(getId());
		return parentId == null ? null : manager().getIssueObject(parentId);
	}

	public boolean isSubTask()
	{
		IssueType type = getIssueTypeObject();
		// An issue whose type is a sub-task type counts as a sub-task here even without a parent
		// link, while Jira's issue answers from the parent link alone.
		return (type != null && type.isSubTask()) || getParentObject() != null;
	}

	public boolean isCreated()
	{
		return getId() != null;
	}

	private static ConstantsManager constants()
	{
		return ComponentAccessor.getComponent(ConstantsManager.class);
	}

	public IssueType getIssueTypeObject()
	{
		return gv.get("type") == null ? null : constants().getIssueTypeObject(gv.getString("type"));
	}

	public Status getStatusObject()
	{
		return gv.get("status") == null ? null : constants().getStatusObject(gv.getString("status"));
	}

	public Priority getPriorityObject()
	{
		return gv.get("priority") == null ? null : constants().getPriorityObject(gv.getString("priority"));
	}

	public Resolution getResolutionObject()
	{
		return gv.get("resolution") == null ? null : constants().getResolutionObject(gv.getString("resolution"));
	}

	public Long getWorkflowId()
	{
		return gv.getLong("workflowId");
	}

	private static User user(String name)
	{
		ApplicationUser user = name == null ? null : ComponentAccessor.getUserManager().getUserByName(name);
		return user == null ? null : user.getDirectoryUser();
	}

	public User getReporterUser()
	{
		return user(gv.getString("reporter"));
	}

	public User getAssigneeUser()
	{
		return user(gv.getString("assignee"));
	}

	public Long getOriginalEstimate()
	{
		return gv.getLong("timeoriginalestimate");
	}

	public Long getEstimate()
	{
		return gv.getLong("timeestimate");
	}

	public Long getTimeSpent()
	{
		return gv.getLong("timespent");
	}

	public Timestamp getCreated()
	{
		return (Timestamp) gv.get("created");
	}

	public Timestamp getUpdated()
	{
		return (Timestamp) gv.get("updated");
	}

	public Timestamp getDueDate()
	{
		return (Timestamp) gv.get("duedate");
	}

	public Timestamp getResolutionDate()
	{
		return (Timestamp) gv.get("resolutiondate");
	}

	List<Long> componentIds()
	{
		return pendingComponents != null ? pendingComponents : getId() == null ? new ArrayList<Long>() : manager().extras(getId()).components;
	}

	List<Long> versionIds()
	{
		return pendingVersions != null ? pendingVersions : getId() == null ? new ArrayList<Long>() : manager().extras(getId()).versions;
	}

	List<Long> fixVersionIds()
	{
		return pendingFixVersions != null ? pendingFixVersions : getId() == null ? new ArrayList<Long>() : manager().extras(getId()).fixVersions;
	}

	// Versions and components removed from their managers since are left out.
	static List<Version> versions(List<Long> ids)
	{
		List<Version> ret = new ArrayList<Version>();
		for (Long id : ids)
		{
			Version version = ComponentAccessor.getComponent(VersionManager.class).getVersion(id);
			if (version != null)
				ret.add(version);
		}
		return ret;
	}

	static List<ProjectComponent> components(List<Long> ids)
	{
		List<ProjectComponent> ret = new ArrayList<ProjectComponent>();
		for (Long id : ids)
		{
			try
			{
				ProjectComponent component = ComponentAccessor.getComponent(ProjectComponentManager.class).find(id);
				if (component != null)
					ret.add(component);
			}
			catch (EntityNotFoundException e)
			{
			}
		}
		return ret;
	}

	public Collection<Version> getAffectedVersions()
	{
		return versions(versionIds());
	}

	public Collection<Version> getFixVersions()
	{
		return versions(fixVersionIds());
	}

	public Collection<ProjectComponent> getComponentObjects()
	{
		return components(componentIds());
	}

	public Collection<Attachment> getAttachments()
	{
		return ComponentAccessor.getComponent(AttachmentManager.class).getAttachments(this);
	}

	// Nothing in this host sets labels.
	public Set<Label> getLabels()
	{
		// Always a new empty set in this stub, where Jira's issue reads its labels from the label
		// store.
		return new HashSet<Label>();
	}

	public Object getCustomFieldValue(CustomField field)
	{
		if (pendingValues.containsKey(field.getId()))
			return pendingValues.get(field.getId());
		return getId() == null ? null : manager().extras(getId()).values.get(field.getId());
	}

	public void setProjectId(Long projectId)
	{
		gv.set("project", projectId);
	}

	public void setIssueTypeId(String issueTypeId)
	{
		gv.set("type", issueTypeId);
	}

	public void setStatusId(String statusId)
	{
		gv.set("status", statusId);
	}

	public void setWorkflowId(Long workflowId)
	{
		gv.set("workflowId", workflowId);
	}

	public void setSummary(String summary)
	{
		gv.set("summary", summary);
	}

	public void setDescription(String description)
	{
		gv.set("description", description);
	}

	public void setEnvironment(String environment)
	{
		gv.set("environment", environment);
	}

	public void setReporter(User reporter)
	{
		gv.set("reporter", reporter == null ? null : reporter.getName());
	}

	public void setAssignee(User assignee)
	{
		gv.set("assignee", assignee == null ? null : assignee.getName());
	}

	public void setPriorityId(String priorityId)
	{
		gv.set("priority", priorityId);
	}

	public void setResolutionId(String resolutionId)
	{
		gv.set("resolution", resolutionId);
	}

	public void setOriginalEstimate(Long originalEstimate)
	{
		gv.set("timeoriginalestimate", originalEstimate);
	}

	public void setEstimate(Long estimate)
	{
		gv.set("timeestimate", estimate);
	}

	public void setCreated(Timestamp created)
	{
		gv.set("created", created);
	}

	public void setUpdated(Timestamp updated)
	{
		gv.set("updated", updated);
	}

	public void setDueDate(Timestamp dueDate)
	{
		gv.set("duedate", dueDate);
	}

	public void setResolutionDate(Timestamp resolutionDate)
	{
		gv.set("resolutiondate", resolutionDate);
	}

	private static List<Long> versionIds(Collection<Version> versions)
	{
		List<Long> ids = new ArrayList<Long>();
		if (versions != null)
			for (Version version : versions)
				ids.add(version.getId());
		return ids;
	}

	public void setAffectedVersions(Collection<Version> versions)
	{
		pendingVersions = versionIds(versions);
	}

	public void setFixVersions(Collection<Version> versions)
	{
		pendingFixVersions = versionIds(versions);
	}

	public void setComponentObjects(Collection<ProjectComponent> components)
	{
		List<Long> ids = new ArrayList<Long>();
		if (components != null)
			for (ProjectComponent component : components)
				ids.add(component.getId());
		pendingComponents = ids;
	}

	public void setCustomFieldValue(CustomField field, Object value)
	{
		pendingValues.put(field.getId(), value);
		pendingFields.put(field.getId(), field);
	}

	// Writes the row and the pending values as they are: no change history, no event.
	public void store()
	{
		manager().store(this);
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		return other instanceof Issue && getId() != null && getId().equals(((Issue) other).getId());
	}

	@Override
	public int hashCode()
	{
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	@Override
	public String toString()
	{
		return getKey() == null ? "(new issue)" : getKey();
	}
}
