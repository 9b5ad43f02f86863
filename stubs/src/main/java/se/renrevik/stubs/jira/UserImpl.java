// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.security.Principal;
import java.util.Locale;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.user.ApplicationUser;

/** A user: the Crowd user and the Jira application user at once (key = name); equal by name, ignoring case. */
public class UserImpl implements UserWithAttributes, ApplicationUser, Principal
{
	private final String name;
	private final String displayName;
	private final String emailAddress;

	public UserImpl(String name, String displayName, String emailAddress)
	{
		this.name = name;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
	}

	public String getName()
	{
		return name;
	}

	public String getKey()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public User getDirectoryUser()
	{
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UserImpl && name.equalsIgnoreCase(((UserImpl) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
