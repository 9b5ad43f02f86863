// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.event.internal;

import com.atlassian.event.api.EventPublisher;

public class EventPublisherImpl implements EventPublisher
{
	@Override
	public void publish(Object event)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void register(Object listener)
	{
		throw new UnsupportedOperationException();
	}
}
