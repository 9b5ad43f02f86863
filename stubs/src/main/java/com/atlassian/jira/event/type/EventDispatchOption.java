// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.type;

public enum EventDispatchOption
{
	DO_NOT_DISPATCH,
	ISSUE_UPDATED,
	ISSUE_DELETED
}
