// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception
{
	public OperationNotPermittedException()
	{
	}

	public OperationNotPermittedException(String message)
	{
		super(message);
	}
}
