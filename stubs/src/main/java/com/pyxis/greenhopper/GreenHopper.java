// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.pyxis.greenhopper;

import com.atlassian.jira.project.Project;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;

public interface GreenHopper
{
	ProjectConfiguration getConfiguration(Project project);
}
