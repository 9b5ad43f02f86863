// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import org.ofbiz.core.entity.GenericValue;

// Publishes an IssueEvent through the host's EventPublisher.
public class MemIssueEventManager implements IssueEventManager
{
	public MemIssueEventManager()
	{
	}

	public void dispatchEvent(Long eventTypeId, Issue issue, User remoteUser, Comment comment, Worklog worklog, GenericValue changelog, Map params, boolean sendMail)
	{
		ComponentAccessor.getComponent(EventPublisher.class).publish(new IssueEvent(eventTypeId, issue, remoteUser, comment, worklog, changelog, params, sendMail));
	}
}
