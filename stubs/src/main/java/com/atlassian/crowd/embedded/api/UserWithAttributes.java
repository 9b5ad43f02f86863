// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.embedded.api;

public interface UserWithAttributes extends User
{
	String getDisplayName();

	String getEmailAddress();
}
