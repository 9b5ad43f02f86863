// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericValue
{
	private final Map<String, Object> fields = new HashMap<String, Object>();

	public Object get(String fieldName)
	{
		return fields.get(fieldName);
	}

	public String getString(String fieldName)
	{
		Object value = fields.get(fieldName);
		return (value == null) ? null : value.toString();
	}

	public Long getLong(String fieldName)
	{
		Object value = fields.get(fieldName);
		return (value == null) ? null : Long.valueOf(((Number) value).longValue());
	}

	public void set(String fieldName, Object value)
	{
		fields.put(fieldName, value);
	}

	public void setString(String fieldName, String value)
	{
		fields.put(fieldName, value);
	}

	public List getRelated(String relationName) throws GenericEntityException
	{
		throw new UnsupportedOperationException();
	}

	public void store() throws GenericEntityException
	{
		throw new UnsupportedOperationException();
	}
}
