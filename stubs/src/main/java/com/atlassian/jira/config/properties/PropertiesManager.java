// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.config.properties;

import com.opensymphony.module.propertyset.PropertySet;

public interface PropertiesManager
{
	PropertySet getPropertySet();
}
