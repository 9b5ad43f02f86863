// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.seraph.auth;

import java.security.Principal;

public interface AuthenticationContext
{
	void setUser(Principal user);
}
