// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.scheme;

public interface Scheme
{
	Long getId();

	String getName();
}
