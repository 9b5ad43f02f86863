// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue;

import java.util.Collection;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Finds issues by id or key, lists a project's issue ids, and creates, updates or deletes issues.
 */
public interface IssueManager
{
	GenericValue getIssue(Long id);

	MutableIssue getIssueObject(Long id);

	MutableIssue getIssueObject(String key);

	Collection<Long> getIssueIdsForProject(Long projectId) throws GenericEntityException;

	Issue createIssueObject(User remoteUser, Issue issue) throws CreateException;

	void updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

	void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) throws RemoveException;
}
