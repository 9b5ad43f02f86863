// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

/** The enabled plugins, by key, with their versions. */
public class MemPluginAccessor implements PluginAccessor
{
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	// Admin
	public synchronized void addPlugin(String key, String version)
	{
		final PluginInformation information = new PluginInformation();
		information.setVersion(version);
		plugins.put(key, () -> information);
	}

	public synchronized void removePlugin(String key)
	{
		plugins.remove(key);
	}

	// API
	public synchronized Plugin getEnabledPlugin(String pluginKey)
	{
		return plugins.get(pluginKey);
	}
}
