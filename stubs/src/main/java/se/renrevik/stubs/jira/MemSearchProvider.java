// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/** Runs a JQL query over the stored issues of the projects the searcher may browse. */
public class MemSearchProvider implements SearchProvider
{
	private static final int BROWSE = 10;

	public SearchResults search(Query query, User searcher, PagerFilter pager) throws SearchException
	{
		Jql jql;
		try
		{
			jql = query instanceof Jql ? (Jql) query : Jql.parse(query.getQueryString());
		}
		catch (JqlParseException e)
		{
			throw new SearchException(e.getMessage());
		}
		IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
		Collection<Project> projects = searcher == null ? new ArrayList<Project>() : ComponentAccessor.getComponent(PermissionManager.class).getProjectObjects(BROWSE, searcher);
		List<Issue> found = new ArrayList<Issue>();
		try
		{
			for (Project project : projects)
				for (Long id : issueManager.getIssueIdsForProject(project.getId()))
				{
					Issue issue = issueManager.getIssueObject(id);
					if (issue != null && jql.matches(issue, searcher))
						found.add(issue);
				}
		}
		catch (SearchException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SearchException(String.valueOf(e));
		}
		jql.sort(found);
		// The pager is ignored here: every match comes back, unlike Jira's SearchProvider, which
		// returns only the page the PagerFilter selects.
		return () -> found;
	}
}
