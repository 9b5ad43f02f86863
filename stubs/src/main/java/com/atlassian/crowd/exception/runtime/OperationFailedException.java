// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends RuntimeException
{
	public OperationFailedException()
	{
	}

	public OperationFailedException(String message)
	{
		super(message);
	}
}
