// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception
{
	public InvalidGroupException()
	{
	}

	public InvalidGroupException(String message)
	{
		super(message);
	}
}
