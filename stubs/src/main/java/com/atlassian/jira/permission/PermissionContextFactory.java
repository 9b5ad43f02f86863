// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.permission;

import org.ofbiz.core.entity.GenericValue;

public interface PermissionContextFactory
{
	PermissionContext getPermissionContext(GenericValue projectGV);
}
