// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.security.Principal;

import com.atlassian.seraph.auth.AuthenticationContext;

/** The user the current thread acts as. */
public class MemAuthenticationContext implements AuthenticationContext
{
	private final ThreadLocal<Principal> user = new ThreadLocal<Principal>();

	public void setUser(Principal user)
	{
		this.user.set(user);
	}

	public Principal getUser()
	{
		return user.get();
	}
}
