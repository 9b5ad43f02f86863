// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Locale;

import com.atlassian.crowd.embedded.api.GroupWithAttributes;

/** A Crowd group; equal by name, ignoring case. */
public class GroupImpl implements GroupWithAttributes
{
	private final String name;

	public GroupImpl(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof GroupImpl && name.equalsIgnoreCase(((GroupImpl) o).name);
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
