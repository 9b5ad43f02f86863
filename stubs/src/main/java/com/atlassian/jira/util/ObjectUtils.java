// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.util;

import java.util.Objects;

public class ObjectUtils
{
	public static boolean equalsNullSafe(Object o1, Object o2)
	{
		return Objects.equals(o1, o2);
	}
}
