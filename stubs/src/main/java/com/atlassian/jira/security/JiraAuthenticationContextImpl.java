// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.security;

public class JiraAuthenticationContextImpl
{
	public static void clearRequestCache()
	{
		// Nothing is cached per request in the stand-in.
	}
}
