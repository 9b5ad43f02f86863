// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

public class EasyMap
{
	public static Map build(Object k1, Object v1)
	{
		Map map = new HashMap();
		map.put(k1, v1);
		return map;
	}

	public static Map build(Object k1, Object v1, Object k2, Object v2)
	{
		Map map = build(k1, v1);
		map.put(k2, v2);
		return map;
	}

	public static Map build(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3)
	{
		Map map = build(k1, v1, k2, v2);
		map.put(k3, v3);
		return map;
	}
}
