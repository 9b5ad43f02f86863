// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.entity;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class EntityUtils
{
	public static GenericValue createValue(String entityName, Map<String, Object> fields)
	{
		throw new UnsupportedOperationException();
	}
}
