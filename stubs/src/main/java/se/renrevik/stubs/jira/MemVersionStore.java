// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Collection;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionStore;

/** Stores changed versions into MemVersionManager. */
public class MemVersionStore implements VersionStore
{
	public void storeVersions(Collection<Version> versions)
	{
		ComponentAccessor.getComponent(MemVersionManager.class).store(versions);
	}
}
