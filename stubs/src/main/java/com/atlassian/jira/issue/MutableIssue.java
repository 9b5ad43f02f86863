// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue;

import java.sql.Timestamp;
import java.util.Collection;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;

/**
 * Setters for an issue's fields, from project and workflow to dates, versions, components and
 * custom field values; store writes them back.
 */
public interface MutableIssue extends Issue
{
	void setProjectId(Long projectId);

	void setIssueTypeId(String issueTypeId);

	void setStatusId(String statusId);

	void setWorkflowId(Long workflowId);

	void setSummary(String summary);

	void setDescription(String description);

	void setEnvironment(String environment);

	void setReporter(User reporter);

	void setAssignee(User assignee);

	void setPriorityId(String priorityId);

	void setResolutionId(String resolutionId);

	void setOriginalEstimate(Long originalEstimate);

	void setEstimate(Long estimate);

	void setCreated(Timestamp created);

	void setUpdated(Timestamp updated);

	void setDueDate(Timestamp dueDate);

	void setResolutionDate(Timestamp resolutionDate);

	void setAffectedVersions(Collection<Version> versions);

	void setFixVersions(Collection<Version> versions);

	void setComponentObjects(Collection<ProjectComponent> components);

	void setCustomFieldValue(CustomField field, Object value);

	void store();
}
