// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;

import com.atlassian.jira.bc.EntityNotFoundException;

public interface ProjectComponentManager
{
	Collection<ProjectComponent> findAllForProject(Long projectId);

	Collection<ProjectComponent> getComponents(Collection<Long> ids);

	ProjectComponent find(Long id) throws EntityNotFoundException;
}
