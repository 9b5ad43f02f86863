// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception
{
	public IndexException()
	{
	}

	public IndexException(String message)
	{
		super(message);
	}
}
