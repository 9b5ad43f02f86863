// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.entity;

import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.GenericValue;

public class EntityUtils
{
	// Creates the row in the host's OfBizDelegator; the returned value carries the new "id".
	public static GenericValue createValue(String entityName, Map<String, Object> fields)
	{
		return ComponentAccessor.getComponent(OfBizDelegator.class).createValue(entityName, fields);
	}
}
