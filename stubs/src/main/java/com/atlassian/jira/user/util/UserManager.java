// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager
{
	ApplicationUser getUserByKey(String userKey);

	ApplicationUser getUserByKeyEvenWhenUnknown(String userKey);

	ApplicationUser getUserByName(String userName);

	ApplicationUser getUserByNameEvenWhenUnknown(String userName);
}
