// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.issue.index.DefaultIndexManager;

public class MemDefaultIndexManager extends DefaultIndexManager
{
	public MemDefaultIndexManager()
	{
	}

	// The plugin finds these with getDeclaredMethods() on the object's own class, so they are declared here too.
	private boolean getIndexLock()
	{
		return lockIndex();
	}

	private void releaseIndexLock()
	{
		unlockIndex();
	}
}
