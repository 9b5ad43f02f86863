// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.security.login;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.security.login.LoginResult;

public interface LoginManager
{
	LoginResult authenticate(User user, String password);
}
