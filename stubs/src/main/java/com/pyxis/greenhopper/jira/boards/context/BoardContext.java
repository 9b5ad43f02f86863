// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.pyxis.greenhopper.jira.boards.context;

import com.pyxis.greenhopper.jira.configurations.VersionAssociations;

public interface BoardContext
{
	void saveConfiguration();

	VersionAssociations getVersionAssociations();
}
