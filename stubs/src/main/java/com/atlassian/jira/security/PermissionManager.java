// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.security;

import java.util.Collection;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

public interface PermissionManager
{
	boolean hasPermission(int permissionId, Project project, ApplicationUser user);

	Collection<Project> getProjectObjects(int permissionId, User user);

	void addPermission(int permissionId, GenericValue scheme, String name, String type);
}
