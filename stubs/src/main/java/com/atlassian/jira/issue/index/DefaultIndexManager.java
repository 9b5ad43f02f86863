// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.index;

public class DefaultIndexManager
{
	public static void flushThreadLocalSearchers()
	{
		throw new UnsupportedOperationException();
	}

	// Called by name through reflection by the plugin.
	private boolean getIndexLock()
	{
		throw new UnsupportedOperationException();
	}

	// Called by name through reflection by the plugin.
	private void releaseIndexLock()
	{
		throw new UnsupportedOperationException();
	}
}
