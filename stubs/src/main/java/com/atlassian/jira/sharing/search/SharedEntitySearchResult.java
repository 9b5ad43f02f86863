// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.util.Consumer;

public interface SharedEntitySearchResult<T>
{
	boolean hasMoreResults();

	void foreach(Consumer<T> consumer);
}
