// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.pyxis.greenhopper.jira.boards.context;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.pyxis.greenhopper.jira.configurations.VersionAssociations;

public class DefaultBoardContext implements BoardContext
{
	private final Project project;
	private final User user;

	public DefaultBoardContext(Project project, User user)
	{
		this.project = project;
		this.user = user;
	}

	@Override
	public void saveConfiguration()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public VersionAssociations getVersionAssociations()
	{
		throw new UnsupportedOperationException();
	}
}
