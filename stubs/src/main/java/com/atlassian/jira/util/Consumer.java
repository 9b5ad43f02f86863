// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.util;

public interface Consumer<T>
{
	void consume(T element);
}
