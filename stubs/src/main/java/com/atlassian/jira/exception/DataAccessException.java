// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException
{
	public DataAccessException(Throwable cause)
	{
		super(cause);
	}
}
