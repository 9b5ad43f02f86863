// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.pyxis.greenhopper.jira.boards.context;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.pyxis.greenhopper.jira.configurations.VersionAssociations;
import se.renrevik.stubs.jira.MemGreenHopper;

/** A board of one project: its master versions, kept by the host's GreenHopper; saveConfiguration writes them back. */
public class DefaultBoardContext implements BoardContext
{
	private final Project project;
	private final User user;
	private MemGreenHopper.Associations associations;

	public DefaultBoardContext(Project project, User user)
	{
		this.project = project;
		this.user = user;
	}

	@Override
	public void saveConfiguration()
	{
		if (associations != null)
			associations.save();
	}

	@Override
	public VersionAssociations getVersionAssociations()
	{
		if (associations == null)
			associations = ComponentAccessor.getComponent(MemGreenHopper.class).getVersionAssociations(project.getId());
		return associations;
	}
}
