// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.config;

import java.util.Collection;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

public interface ConstantsManager
{
	Priority getPriorityObject(String id);

	Collection<Priority> getPriorityObjects();

	Priority getDefaultPriorityObject();

	Resolution getResolutionObject(String id);

	Collection<Resolution> getResolutionObjects();

	IssueType getIssueTypeObject(String id);

	Collection<IssueType> getAllIssueTypeObjects();

	Status getStatusObject(String id);

	Collection<Status> getStatusObjects();
}
