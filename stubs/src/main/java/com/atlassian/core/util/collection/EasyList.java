// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.List;

public class EasyList
{
	public static List build(Object o)
	{
		List list = new ArrayList();
		list.add(o);
		return list;
	}

	public static List build(Object o1, Object o2)
	{
		List list = build(o1);
		list.add(o2);
		return list;
	}

	public static List build(Object o1, Object o2, Object o3)
	{
		List list = build(o1, o2);
		list.add(o3);
		return list;
	}
}
