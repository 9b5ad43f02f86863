// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.event.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Calls, on the publishing thread, every public @EventListener method of the registered listeners whose single
 * parameter type accepts the event. publish stays declared here (not in a subclass): the plugin looks for this
 * class name on stacks to tell whether a thread is still dispatching.
 */
public class EventPublisherImpl implements EventPublisher
{
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	@Override
	public void publish(Object event)
	{
		for (Object listener : listeners)
			for (Method method : listener.getClass().getMethods())
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.setAccessible(true);
						method.invoke(listener, event);
					}
					catch (InvocationTargetException e)
					{
						// A failing listener does not stop the others.
						e.getCause().printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException(e);
					}
				}
	}

	@Override
	public void register(Object listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/** Admin: stops calling the listener. */
	public void unregister(Object listener)
	{
		listeners.remove(listener);
	}
}
