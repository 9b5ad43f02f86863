// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.comments;

import java.util.Date;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface Comment
{
	Long getId();

	Issue getIssue();

	String getBody();

	String getGroupLevel();

	Long getRoleLevelId();

	ApplicationUser getAuthorApplicationUser();

	ApplicationUser getUpdateAuthorApplicationUser();

	User getUpdateAuthorUser();

	Date getCreated();

	Date getUpdated();
}
