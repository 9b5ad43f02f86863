// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package org.ofbiz.core.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.OfBizDelegator;

// A row: entity name + field map. Rows read from the delegator are copies; store() writes this one back.
public class GenericValue
{
	private final String entityName;
	private final Map<String, Object> fields = new HashMap<String, Object>();

	public GenericValue(String entityName)
	{
		this.entityName = entityName;
	}

	public GenericValue(String entityName, Map<String, ?> fields)
	{
		this.entityName = entityName;
		if (fields != null)
			this.fields.putAll(fields);
	}

	public String getEntityName()
	{
		return entityName;
	}

	public synchronized Map<String, Object> getAllFields()
	{
		return new HashMap<String, Object>(fields);
	}

	public synchronized Object get(String fieldName)
	{
		return fields.get(fieldName);
	}

	public String getString(String fieldName)
	{
		Object value = get(fieldName);
		return (value == null) ? null : value.toString();
	}

	public Long getLong(String fieldName)
	{
		Object value = get(fieldName);
		if (value == null)
			return null;
		return (value instanceof Number) ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
	}

	public synchronized void set(String fieldName, Object value)
	{
		fields.put(fieldName, value);
	}

	public void setString(String fieldName, String value)
	{
		set(fieldName, value);
	}

	// "Child<Entity>": the rows of <Entity> that point at this row (ChangeGroup -> field "group", else the
	// entity name with a lower-case first letter, e.g. Issue -> "issue").
	public List getRelated(String relationName) throws GenericEntityException
	{
		if (!relationName.startsWith("Child") || get("id") == null)
			throw new GenericEntityException("No relation " + relationName + " on " + entityName);
		String key = entityName.equals("ChangeGroup") ? "group" : Character.toLowerCase(entityName.charAt(0)) + entityName.substring(1);
		return delegator().findByAnd(relationName.substring(5), Collections.singletonMap(key, get("id")));
	}

	public void store() throws GenericEntityException
	{
		if (get("id") == null)
			throw new GenericEntityException("Row of " + entityName + " has no id");
		delegator().store(this);
	}

	private static OfBizDelegator delegator()
	{
		return ComponentAccessor.getComponent(OfBizDelegator.class);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof GenericValue))
			return false;
		GenericValue o = (GenericValue) other;
		return entityName.equals(o.entityName) && getAllFields().equals(o.getAllFields());
	}

	@Override
	public synchronized int hashCode()
	{
		return entityName.hashCode() * 31 + fields.hashCode();
	}

	@Override
	public synchronized String toString()
	{
		return entityName + fields;
	}
}
