// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.ofbiz;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator
{
	GenericValue findById(String entityName, Long id);

	void storeAll(List<GenericValue> values);
}
