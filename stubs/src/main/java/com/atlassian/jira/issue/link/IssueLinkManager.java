// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.link;

import java.util.Collection;

import com.atlassian.crowd.embedded.api.User;

public interface IssueLinkManager
{
	Collection<IssueLink> getInwardLinks(Long issueId);

	void removeIssueLink(IssueLink issueLink, User remoteUser);
}
