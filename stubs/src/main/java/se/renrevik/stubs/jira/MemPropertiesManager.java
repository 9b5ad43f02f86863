// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.config.properties.PropertiesManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/** Jira's property set, in memory. */
public class MemPropertiesManager implements PropertiesManager
{
	private final MemoryPropertySet propertySet = new MemoryPropertySet();

	public MemPropertiesManager()
	{
		propertySet.init(null, null);
	}

	public PropertySet getPropertySet()
	{
		return propertySet;
	}
}
