// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager
{
	List<Project> getProjectObjects();

	Project getProjectObj(Long id);

	Project getProjectObjByKey(String key);
}
