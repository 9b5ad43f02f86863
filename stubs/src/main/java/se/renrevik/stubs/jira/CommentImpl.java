// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;
import java.util.Date;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

// A comment read from its "Action" row (authors are user keys). Setters change this object only;
// CommentManager.update writes it back.
public class CommentImpl implements MutableComment
{
	private final Long id, issueId, roleLevelId;
	private final String groupLevel;
	private String author, updateAuthor, body;
	private Date created, updated;

	public CommentImpl(GenericValue row)
	{
		id = row.getLong("id");
		issueId = row.getLong("issue");
		author = row.getString("author");
		updateAuthor = row.getString("updateauthor");
		body = row.getString("body");
		groupLevel = row.getString("level");
		roleLevelId = row.getLong("rolelevel");
		created = (Timestamp) row.get("created");
		updated = (Timestamp) row.get("updated");
	}

	private static ApplicationUser user(String key)
	{
		return key == null ? null : ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(key);
	}

	public Long getId()
	{
		return id;
	}

	public Issue getIssue()
	{
		return ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issueId);
	}

	public String getBody()
	{
		return body;
	}

	public String getGroupLevel()
	{
		return groupLevel;
	}

	public Long getRoleLevelId()
	{
		return roleLevelId;
	}

	public ApplicationUser getAuthorApplicationUser()
	{
		return user(author);
	}

	public ApplicationUser getUpdateAuthorApplicationUser()
	{
		return user(updateAuthor);
	}

	public User getUpdateAuthorUser()
	{
		ApplicationUser user = getUpdateAuthorApplicationUser();
		return user == null ? null : user.getDirectoryUser();
	}

	public Date getCreated()
	{
		return created;
	}

	public Date getUpdated()
	{
		return updated;
	}

	public void setAuthor(ApplicationUser author)
	{
		this.author = author == null ? null : author.getKey();
	}

	public void setUpdateAuthor(ApplicationUser updateAuthor)
	{
		this.updateAuthor = updateAuthor == null ? null : updateAuthor.getKey();
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public void setUpdated(Date updated)
	{
		this.updated = updated;
	}

	String getAuthorKey()
	{
		return author;
	}

	String getUpdateAuthorKey()
	{
		return updateAuthor;
	}
}
