// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.comments;

import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

public interface CommentManager
{
	List<Comment> getComments(Issue issue);

	Comment getCommentById(Long commentId);

	MutableComment getMutableComment(Long commentId);

	ProjectRole getProjectRole(Long projectRoleId);

	void delete(Comment comment);

	Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);

	void update(Comment comment, boolean dispatchEvent);
}
