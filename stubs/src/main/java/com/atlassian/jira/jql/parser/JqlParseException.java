// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception
{
	public JqlParseException()
	{
	}

	public JqlParseException(String message)
	{
		super(message);
	}
}
