// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.ofbiz;

import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator
{
	GenericValue findById(String entityName, Long id);

	void storeAll(List<GenericValue> values);

	void store(GenericValue value);

	GenericValue createValue(String entityName, Map<String, Object> fields);

	List<GenericValue> findByAnd(String entityName, Map<String, ?> fields);

	List<GenericValue> findAll(String entityName);

	void removeValue(GenericValue value);

	int removeByAnd(String entityName, Map<String, ?> fields);
}
