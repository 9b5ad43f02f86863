// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.util;

public class ImportUtils
{
	private static volatile boolean indexIssues = true;

	public static boolean isIndexIssues()
	{
		return indexIssues;
	}

	public static void setIndexIssues(boolean index)
	{
		indexIssues = index;
	}
}
