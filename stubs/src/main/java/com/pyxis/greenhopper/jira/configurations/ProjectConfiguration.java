// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.pyxis.greenhopper.jira.configurations;

import java.util.Date;
import com.atlassian.jira.project.version.Version;

public interface ProjectConfiguration
{
	void save();

	void setVersionStartDate(Version version, Date date);

	void setVersionEndDate(Version version, Date date);

	Date getVersionStartDate(Version version);

	Date getVersionEndDate(Version version);
}
