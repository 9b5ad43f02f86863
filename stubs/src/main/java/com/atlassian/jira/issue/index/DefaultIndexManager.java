// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.index;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultIndexManager
{
	private final ReentrantLock indexLock = new ReentrantLock();

	// Searches read the stored issues directly, so no thread keeps searchers to flush.
	public static void flushThreadLocalSearchers()
	{
	}

	/** Takes the index lock (waiting up to 30 seconds); true when this thread holds it. */
	protected boolean lockIndex()
	{
		try
		{
			return indexLock.tryLock(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}

	protected void unlockIndex()
	{
		if (indexLock.isHeldByCurrentThread())
			indexLock.unlock();
	}
}
