// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import org.ofbiz.core.entity.GenericValue;

public interface Issue
{
	Long getId();

	String getKey();

	String getSummary();

	String getDescription();

	String getEnvironment();

	GenericValue getGenericValue();

	GenericValue getProject();

	Project getProjectObject();

	Issue getParentObject();

	boolean isSubTask();

	boolean isCreated();

	IssueType getIssueTypeObject();

	Status getStatusObject();

	Priority getPriorityObject();

	Resolution getResolutionObject();

	Long getWorkflowId();

	User getReporterUser();

	User getAssigneeUser();

	Long getOriginalEstimate();

	Long getEstimate();

	Long getTimeSpent();

	Timestamp getCreated();

	Timestamp getUpdated();

	Timestamp getDueDate();

	Timestamp getResolutionDate();

	Collection<Version> getAffectedVersions();

	Collection<Version> getFixVersions();

	Collection<ProjectComponent> getComponentObjects();

	Collection<Attachment> getAttachments();

	Set<Label> getLabels();

	Object getCustomFieldValue(CustomField field);
}
