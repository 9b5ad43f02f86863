// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.project.version;

import java.util.Collection;

public interface VersionStore
{
	void storeVersions(Collection<Version> versions);
}
