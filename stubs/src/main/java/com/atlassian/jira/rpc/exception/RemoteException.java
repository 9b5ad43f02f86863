// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.rpc.exception;

public class RemoteException extends Exception
{
	public RemoteException(String message)
	{
		super(message);
	}
}
