// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.event.api;

public interface EventPublisher
{
	void publish(Object event);

	void register(Object listener);
}
