// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

/** The i18n texts (MessageFormat patterns by key; an unknown key gives the key itself). */
public class MemJiraAuthenticationContext implements JiraAuthenticationContext
{
	private final Map<String, String> texts = new HashMap<String, String>();

	// Admin
	public synchronized void addText(String key, String pattern)
	{
		texts.put(key, pattern);
	}

	public synchronized String getText(String key, Object... params)
	{
		String pattern = texts.get(key);
		return pattern == null ? key : MessageFormat.format(pattern, params);
	}

	// API
	public I18nHelper getI18nHelper()
	{
		return (key, param) -> getText(key, param);
	}
}
