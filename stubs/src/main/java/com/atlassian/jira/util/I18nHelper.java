// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.util;

public interface I18nHelper
{
	String getText(String key, String param);
}
