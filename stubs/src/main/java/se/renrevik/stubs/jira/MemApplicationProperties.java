// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.config.properties.ApplicationProperties;

/** Application settings (jira.baseurl, jira.version ...) as a settable map. */
public class MemApplicationProperties implements ApplicationProperties
{
	private final Map<String, String> values = new HashMap<String, String>();

	// Admin
	public synchronized void setString(String key, String value)
	{
		values.put(key, value);
	}

	// API
	public synchronized String getString(String key)
	{
		return values.get(key);
	}
}
