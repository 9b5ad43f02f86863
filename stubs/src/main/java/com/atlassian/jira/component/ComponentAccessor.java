// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.component;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.user.util.UserManager;

/** The host's component registry: each component is found by its class, its superclasses and its interfaces. */
public class ComponentAccessor
{
	private static final Map<Class<?>, Object> byType = new ConcurrentHashMap<Class<?>, Object>();
	private static final Set<Class<?>> exact = ConcurrentHashMap.newKeySet();

	public static <T> T getComponent(Class<T> componentClass)
	{
		return componentClass.cast(byType.get(componentClass));
	}

	public static <T> T getComponentOfType(Class<T> componentClass)
	{
		return getComponent(componentClass);
	}

	public static UserManager getUserManager()
	{
		return getComponent(UserManager.class);
	}

	public static IssueEventManager getIssueEventManager()
	{
		return getComponent(IssueEventManager.class);
	}

	/** Host only. The component's own class always maps to it; a supertype keeps the first component registered under it. */
	public static synchronized void register(Object component)
	{
		Class<?> own = component.getClass();
		byType.put(own, component);
		exact.add(own);
		Set<Class<?>> seen = new HashSet<Class<?>>();
		Deque<Class<?>> todo = new ArrayDeque<Class<?>>();
		todo.add(own);
		while (!todo.isEmpty())
		{
			Class<?> c = todo.poll();
			if (c == Object.class || !seen.add(c))
				continue;
			if (!exact.contains(c))
				byType.putIfAbsent(c, component);
			if (c.getSuperclass() != null)
				todo.add(c.getSuperclass());
			for (Class<?> i : c.getInterfaces())
				todo.add(i);
		}
	}

	/** Host only. */
	public static synchronized void clear()
	{
		byType.clear();
		exact.clear();
	}
}
