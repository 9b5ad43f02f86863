// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser
{
	String getKey();

	String getName();

	String getDisplayName();

	User getDirectoryUser();
}
