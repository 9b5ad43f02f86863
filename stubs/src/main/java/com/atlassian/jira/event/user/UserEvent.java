// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.user;

public class UserEvent
{
	private final int eventType;

	public UserEvent(int eventType)
	{
		this.eventType = eventType;
	}

	public int getEventType()
	{
		return eventType;
	}
}
