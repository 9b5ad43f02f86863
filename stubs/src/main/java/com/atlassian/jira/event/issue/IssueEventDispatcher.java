// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.issue;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import org.ofbiz.core.entity.GenericValue;

public class IssueEventDispatcher
{
	// Both hand the event to the host's IssueEventManager.
	public static void dispatchEvent(Long eventTypeId, Issue issue, User remoteUser, Comment comment, Worklog worklog, GenericValue changelog, Map params)
	{
		ComponentAccessor.getIssueEventManager().dispatchEvent(eventTypeId, issue, remoteUser, comment, worklog, changelog, params, true);
	}

	public static void dispatchEvent(Long eventTypeId, Issue issue, User remoteUser, GenericValue changelog, boolean sendMail, boolean subtasksUpdated)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("eventsource", "action");
		ComponentAccessor.getIssueEventManager().dispatchEvent(eventTypeId, issue, remoteUser, null, null, changelog, params, sendMail);
	}
}
