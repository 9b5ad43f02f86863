// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.GenericValue;

// The entity tables: entity name -> (id -> fields). Every read hands out a copy.
public class MemOfBizDelegator implements OfBizDelegator
{
	/**
	 * Rows live only in these maps of this object and are gone with it, whereas Jira's
	 * OfBizDelegator reads and writes them through the entity engine in its database.
	 */
	private final Map<String, TreeMap<Long, Map<String, Object>>> tables = new HashMap<String, TreeMap<Long, Map<String, Object>>>();
	private final Map<String, Long> nextIds = new HashMap<String, Long>();

	public MemOfBizDelegator()
	{
	}

	private TreeMap<Long, Map<String, Object>> table(String entityName)
	{
		return tables.computeIfAbsent(entityName, k -> new TreeMap<Long, Map<String, Object>>());
	}

	// Ids per entity start at 10000; a row created with its own id moves the sequence past it.
	public synchronized Long nextId(String entityName)
	{
		Long id = nextIds.getOrDefault(entityName, 10000L);
		nextIds.put(entityName, id + 1);
		return id;
	}

	@Override
	public synchronized GenericValue createValue(String entityName, Map<String, Object> fields)
	{
		Map<String, Object> row = new HashMap<String, Object>(fields);
		Object id = row.get("id");
		if (id == null)
			row.put("id", nextId(entityName));
		else
		{
			row.put("id", ((Number) id).longValue());
			nextIds.put(entityName, Math.max(nextIds.getOrDefault(entityName, 10000L), ((Number) id).longValue() + 1));
		}
		table(entityName).put((Long) row.get("id"), row);
		return new GenericValue(entityName, row);
	}

	@Override
	public synchronized GenericValue findById(String entityName, Long id)
	{
		Map<String, Object> row = (id == null) ? null : table(entityName).get(id);
		return (row == null) ? null : new GenericValue(entityName, row);
	}

	@Override
	public synchronized List<GenericValue> findByAnd(String entityName, Map<String, ?> fields)
	{
		List<GenericValue> ret = new ArrayList<GenericValue>();
		for (Map<String, Object> row : table(entityName).values())
			if (matches(row, fields))
				ret.add(new GenericValue(entityName, row));
		return ret;
	}

	@Override
	public List<GenericValue> findAll(String entityName)
	{
		return findByAnd(entityName, new HashMap<String, Object>());
	}

	// Writes the value's fields over its stored row (by "id").
	@Override
	public synchronized void store(GenericValue value)
	{
		Map<String, Object> row = table(value.getEntityName()).get(value.getLong("id"));
		if (row == null)
			throw new IllegalArgumentException("No " + value.getEntityName() + " row with id " + value.get("id"));
		row.putAll(value.getAllFields());
		row.put("id", value.getLong("id"));
	}

	@Override
	public synchronized void storeAll(List<GenericValue> values)
	{
		for (GenericValue value : values)
			store(value);
	}

	@Override
	public synchronized void removeValue(GenericValue value)
	{
		table(value.getEntityName()).remove(value.getLong("id"));
	}

	@Override
	public synchronized int removeByAnd(String entityName, Map<String, ?> fields)
	{
		List<GenericValue> rows = findByAnd(entityName, fields);
		for (GenericValue row : rows)
			removeValue(row);
		return rows.size();
	}

	private static boolean matches(Map<String, Object> row, Map<String, ?> fields)
	{
		for (Map.Entry<String, ?> field : fields.entrySet())
		{
			Object a = row.get(field.getKey()), b = field.getValue();
			if (a instanceof Number && b instanceof Number ? ((Number) a).longValue() != ((Number) b).longValue() : !(a == null ? b == null : a.equals(b)))
				return false;
		}
		return true;
	}
}
