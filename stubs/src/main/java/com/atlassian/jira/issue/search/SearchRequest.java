// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public interface SearchRequest
{
	Long getId();

	String getName();

	Query getQuery();
}
