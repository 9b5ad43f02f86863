// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.BuildUtilsInfo;

/** The Jira version the host claims: the application property "jira.version". */
public class MemBuildUtilsInfo implements BuildUtilsInfo
{
	public String getVersion()
	{
		return ComponentAccessor.getComponent(ApplicationProperties.class).getString("jira.version");
	}
}
