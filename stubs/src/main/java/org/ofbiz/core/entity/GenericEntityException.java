// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception
{
	public GenericEntityException()
	{
	}

	public GenericEntityException(String message)
	{
		super(message);
	}
}
