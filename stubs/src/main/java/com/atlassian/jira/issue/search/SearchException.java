// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception
{
	public SearchException()
	{
	}

	public SearchException(String message)
	{
		super(message);
	}
}
