// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.EntityUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import org.ofbiz.core.entity.GenericValue;

/** Workflows by name; an issue's workflow is the one its project's workflow scheme gives its issue type. */
public class MemWorkflowManager implements WorkflowManager
{
	private final Map<String, JiraWorkflowImpl> workflows = new TreeMap<String, JiraWorkflowImpl>();

	// Admin
	public synchronized JiraWorkflowImpl addWorkflow(String name, String description)
	{
		if (workflows.containsKey(name))
			throw new IllegalArgumentException("Duplicate workflow " + name);
		JiraWorkflowImpl workflow = new JiraWorkflowImpl(name, description);
		workflows.put(name, workflow);
		return workflow;
	}

	public synchronized JiraWorkflowImpl getWorkflow(String name)
	{
		return workflows.get(name);
	}

	/** A new workflow entry ("OSWorkflowEntry" row: id, name) for an issue running under the workflow; its id is what the issue's "workflowId" holds. */
	public Long createEntry(JiraWorkflow workflow)
	{
		return EntityUtils.createValue("OSWorkflowEntry", Collections.<String, Object>singletonMap("name", workflow.getName())).getLong("id");
	}

	/**
	 * For a new issue row (project and type set): when "workflowId" is not set, a new entry of its workflow; when
	 * "status" is not set, the workflow's first linked status.
	 */
	public void initializeIssue(GenericValue issueRow)
	{
		JiraWorkflow workflow = getWorkflow(issueRow.getLong("project"), issueRow.getString("type"));
		if (workflow == null)
			return;
		if (issueRow.get("workflowId") == null)
			issueRow.set("workflowId", createEntry(workflow));
		List<Status> statuses = workflow.getLinkedStatusObjects();
		if (issueRow.get("status") == null && !statuses.isEmpty())
			issueRow.set("status", statuses.get(0).getId());
	}

	// API
	/** The workflows used by a workflow scheme of some project, by name. */
	public Collection<JiraWorkflow> getActiveWorkflows()
	{
		MemWorkflowSchemeManager schemes = ComponentAccessor.getComponent(MemWorkflowSchemeManager.class);
		List<JiraWorkflow> ret = new ArrayList<JiraWorkflow>();
		for (JiraWorkflowImpl workflow : all())
			if (schemes.isActive(workflow.getName()))
				ret.add(workflow);
		return ret;
	}

	private synchronized List<JiraWorkflowImpl> all()
	{
		return new ArrayList<JiraWorkflowImpl>(workflows.values());
	}

	public JiraWorkflow getWorkflow(Issue issue)
	{
		if (issue.getProjectObject() == null || issue.getIssueTypeObject() == null)
			return null;
		return getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeObject().getId());
	}

	public JiraWorkflow getWorkflow(Long projectId, String issueTypeId)
	{
		ProjectImpl project = (ProjectImpl) ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId);
		if (project == null || project.getWorkflowSchemeId() == null)
			return null;
		String name = ComponentAccessor.getComponent(MemWorkflowSchemeManager.class).getWorkflowName(project.getWorkflowSchemeId(), issueTypeId);
		return name == null ? null : getWorkflow(name);
	}

	/** Puts the issue, in a new entry of the workflow, in the status: on the issue's row and on the stored row. */
	public void migrateIssueToWorkflow(MutableIssue issue, JiraWorkflow workflow, Status status)
	{
		Long workflowId = createEntry(workflow);
		issue.getGenericValue().set("workflowId", workflowId);
		issue.getGenericValue().set("status", status.getId());
		if (issue.getId() == null)
			return;
		OfBizDelegator delegator = ComponentAccessor.getComponent(OfBizDelegator.class);
		GenericValue stored = delegator.findById("Issue", issue.getId());
		if (stored != null)
		{
			stored.set("workflowId", workflowId);
			stored.set("status", status.getId());
			delegator.storeAll(Arrays.asList(stored));
		}
	}
}
