// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.rpc.exception;

public class RemoteAuthenticationException extends RemoteException
{
	public RemoteAuthenticationException(String message)
	{
		super(message);
	}
}
