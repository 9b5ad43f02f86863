// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.event.internal.EventPublisherImpl;

// The host's event publisher; all behaviour is EventPublisherImpl's (see there why publish must stay there).
public class MemEventPublisher extends EventPublisherImpl
{
	public MemEventPublisher()
	{
	}
}
