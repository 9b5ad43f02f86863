// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.security.login.LoginResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.login.LoginManager;

/** Checks a password against the one Crowd stores for the user; no user is never OK. */
public class MemLoginManager implements LoginManager
{
	public LoginResult authenticate(User user, String password)
	{
		final boolean ok = user != null && ComponentAccessor.getComponent(MemCrowdService.class).checkPassword(user.getName(), password);
		return () -> ok;
	}
}
