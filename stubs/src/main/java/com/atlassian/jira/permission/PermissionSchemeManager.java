// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.permission;

import java.util.Collection;
import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import org.ofbiz.core.entity.GenericValue;

public interface PermissionSchemeManager
{
	Collection<User> getUsers(Long permissionId, PermissionContext ctx);

	List<GenericValue> getSchemes(GenericValue project);
}
