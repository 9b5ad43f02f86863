// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

// The issue's "ChangeGroup" rows, oldest first, each with its "ChangeItem" rows.
public class MemChangeHistoryManager implements ChangeHistoryManager
{
	public MemChangeHistoryManager()
	{
	}

	// Every change is visible to every user here.
	public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, User user)
	{
		List<GenericValue> groups = ComponentAccessor.getComponent(OfBizDelegator.class).findByAnd("ChangeGroup", Collections.singletonMap("issue", issue.getId()));
		groups.sort(Comparator.comparing((GenericValue g) -> (Timestamp) g.get("created")).thenComparing(g -> g.getLong("id")));
		List<ChangeHistory> ret = new ArrayList<ChangeHistory>();
		for (GenericValue group : groups)
			ret.add(history(group));
		return ret;
	}

	private static ChangeHistory history(GenericValue group)
	{
		return new ChangeHistory()
		{
			public ApplicationUser getAuthorObject()
			{
				String author = group.getString("author");
				return author == null ? null : ComponentAccessor.getUserManager().getUserByName(author);
			}

			public Timestamp getTimePerformed()
			{
				return (Timestamp) group.get("created");
			}

			@SuppressWarnings("unchecked")
			public List<GenericValue> getChangeItems()
			{
				try
				{
					return group.getRelated("ChildChangeItem");
				}
				catch (GenericEntityException e)
				{
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
