// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.component;

import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.user.util.UserManager;

public class ComponentAccessor
{
	public static <T> T getComponent(Class<T> componentClass)
	{
		throw new UnsupportedOperationException();
	}

	public static <T> T getComponentOfType(Class<T> componentClass)
	{
		throw new UnsupportedOperationException();
	}

	public static UserManager getUserManager()
	{
		throw new UnsupportedOperationException();
	}

	public static IssueEventManager getIssueEventManager()
	{
		throw new UnsupportedOperationException();
	}
}
