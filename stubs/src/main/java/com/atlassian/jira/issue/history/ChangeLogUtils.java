// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.history;

import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import org.ofbiz.core.entity.GenericValue;

public class ChangeLogUtils
{
	public static GenericValue createChangeGroup(User changeAuthor, GenericValue before, GenericValue after, List<ChangeItemBean> changeItems, boolean generateChangeItems)
	{
		throw new UnsupportedOperationException();
	}
}
