// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.project;

import org.ofbiz.core.entity.GenericValue;

public interface Project
{
	Long getId();

	String getKey();

	String getName();

	String getDescription();

	String getLeadUserName();

	String getUrl();

	GenericValue getGenericValue();
}
