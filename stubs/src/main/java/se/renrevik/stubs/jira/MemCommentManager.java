// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

// Comments are "Action" rows with type "comment" (the plugin's LocalCommentManager writes them too).
public class MemCommentManager implements CommentManager
{
	public MemCommentManager()
	{
	}

	private static OfBizDelegator delegator()
	{
		return ComponentAccessor.getComponent(OfBizDelegator.class);
	}

	// Oldest first.
	public List<Comment> getComments(Issue issue)
	{
		List<Comment> ret = new ArrayList<Comment>();
		if (issue == null || issue.getId() == null)
			return ret;
		Map<String, Object> of = new HashMap<String, Object>();
		of.put("issue", issue.getId());
		of.put("type", "comment");
		for (GenericValue row : delegator().findByAnd("Action", of))
			ret.add(new CommentImpl(row));
		ret.sort(Comparator.comparing(Comment::getCreated, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(Comment::getId));
		return ret;
	}

	public Comment getCommentById(Long commentId)
	{
		return getMutableComment(commentId);
	}

	public MutableComment getMutableComment(Long commentId)
	{
		GenericValue row = delegator().findById("Action", commentId);
		return row == null || !"comment".equals(row.getString("type")) ? null : new CommentImpl(row);
	}

	// No job gives comments a role level.
	public ProjectRole getProjectRole(Long projectRoleId)
	{
		// Jira returns the project role stored under the given id, while this stub throws for
		// every id.
		throw new UnsupportedOperationException();
	}

	public void delete(Comment comment)
	{
		delegator().removeByAnd("Action", Collections.singletonMap("id", comment.getId()));
	}

	/** Adds a comment now by the author, touches the issue's updated time, and dispatches ISSUE_COMMENTED. */
	public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent)
	{
		Timestamp now = UtilDateTime.nowTimestamp();
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("issue", issue.getId());
		fields.put("type", "comment");
		fields.put("author", author == null ? null : author.getKey());
		fields.put("updateauthor", author == null ? null : author.getKey());
		fields.put("body", body == null ? "" : body);
		fields.put("created", now);
		fields.put("updated", now);
		Comment comment = new CommentImpl(delegator().createValue("Action", fields));
		touch(issue, now);
		if (dispatchEvent)
			dispatch(EventType.ISSUE_COMMENTED_ID, comment, null);
		return comment;
	}

	/** Writes body, update author and updated time of the comment; dispatches ISSUE_COMMENT_EDITED. */
	public void update(Comment comment, boolean dispatchEvent)
	{
		Comment original = getCommentById(comment.getId());
		if (original == null)
			throw new IllegalArgumentException("No comment with id " + comment.getId());
		GenericValue row = delegator().findById("Action", comment.getId());
		ApplicationUser updateAuthor = comment.getUpdateAuthorApplicationUser();
		Timestamp updated = comment.getUpdated() == null || comment.getUpdated().equals(original.getUpdated()) ? UtilDateTime.nowTimestamp() : new Timestamp(comment.getUpdated().getTime());
		row.set("updateauthor", updateAuthor == null ? null : updateAuthor.getKey());
		row.set("body", comment.getBody());
		row.set("updated", updated);
		delegator().store(row);
		touch(original.getIssue(), updated);
		if (dispatchEvent)
			dispatch(EventType.ISSUE_COMMENT_EDITED_ID, getCommentById(comment.getId()), original);
	}

	private static void touch(Issue issue, Timestamp updated)
	{
		MutableIssue stored = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getId());
		stored.setUpdated(updated);
		stored.store();
	}

	private static void dispatch(Long eventTypeId, Comment comment, Comment original)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("eventsource", "action");
		if (original != null)
			params.put("originalcomment", original);
		ComponentAccessor.getIssueEventManager().dispatchEvent(eventTypeId, comment.getIssue(), comment.getUpdateAuthorUser(), comment, null, null, params, true);
	}
}
