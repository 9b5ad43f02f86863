// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

/** Jira's users are the Crowd users (a user's key is its name); "even when unknown" gives a user object outside Crowd. */
public class MemUserManager implements UserManager
{
	private static MemCrowdService crowd()
	{
		return ComponentAccessor.getComponent(MemCrowdService.class);
	}

	public ApplicationUser getUserByKey(String userKey)
	{
		return userKey == null ? null : crowd().getUser(userKey);
	}

	public ApplicationUser getUserByKeyEvenWhenUnknown(String userKey)
	{
		return getUserByNameEvenWhenUnknown(userKey);
	}

	public ApplicationUser getUserByName(String userName)
	{
		return userName == null ? null : crowd().getUser(userName);
	}

	public ApplicationUser getUserByNameEvenWhenUnknown(String userName)
	{
		if (userName == null)
			return null;
		ApplicationUser user = crowd().getUser(userName);
		return user != null ? user : new UserImpl(userName, userName, null);
	}
}
