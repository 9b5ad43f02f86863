// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.project.version;

import java.util.Date;

import com.atlassian.jira.project.Project;

public interface Version
{
	Long getId();

	String getName();

	void setName(String name);

	String getDescription();

	Date getReleaseDate();

	void setReleaseDate(Date releaseDate);

	boolean isArchived();

	void setArchived(boolean archived);

	boolean isReleased();

	Project getProjectObject();
}
