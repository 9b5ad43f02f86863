// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.changehistory;

import java.sql.Timestamp;
import java.util.List;

import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

public interface ChangeHistory
{
	ApplicationUser getAuthorObject();

	Timestamp getTimePerformed();

	List<GenericValue> getChangeItems();
}
