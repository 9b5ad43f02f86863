// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.status;

public interface Status
{
	String getId();

	String getName();

	String getDescription();

	Long getSequence();
}
