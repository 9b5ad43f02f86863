// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.comments;

import java.util.Date;

import com.atlassian.jira.user.ApplicationUser;

public interface MutableComment extends Comment
{
	void setAuthor(ApplicationUser author);

	void setUpdateAuthor(ApplicationUser updateAuthor);

	void setBody(String body);

	void setCreated(Date created);

	void setUpdated(Date updated);
}
