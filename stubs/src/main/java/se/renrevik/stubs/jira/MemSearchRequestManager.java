// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;

/** Saved filters. Every filter here is shared with all users. */
public class MemSearchRequestManager implements SearchRequestManager
{
	private final TreeMap<Long, SearchRequestImpl> filters = new TreeMap<Long, SearchRequestImpl>();

	/** Admin: adds (or replaces) a saved filter; id null takes the next free id. */
	public synchronized SearchRequest addFilter(Long id, String name, String ownerUserName, String jql)
	{
		if (id == null)
			id = filters.isEmpty() ? 10000L : filters.lastKey() + 1;
		try
		{
			SearchRequestImpl filter = new SearchRequestImpl(id, name, ownerUserName, Jql.parse(jql));
			filters.put(id, filter);
			return filter;
		}
		catch (JqlParseException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public synchronized SearchRequest getSearchRequestById(ApplicationUser user, Long id)
	{
		return id == null ? null : filters.get(id);
	}

	/** Filters whose name holds any word of the searched name (all when none), by name; one page of pageWidth. */
	public synchronized SharedEntitySearchResult<SearchRequest> search(SharedEntitySearchParameters searchParameters, ApplicationUser user, int pagePosition, int pageWidth)
	{
		String name = searchParameters.getName();
		String owner = searchParameters.getUserName();
		List<SearchRequest> found = new ArrayList<SearchRequest>();
		for (SearchRequestImpl f : filters.values())
		{
			if (owner != null && !owner.equals(f.getOwnerUserName()))
				continue;
			boolean match = name == null || name.trim().isEmpty();
			if (!match)
				for (String word : name.trim().toLowerCase().split("\\s+"))
					match |= f.getName() != null && f.getName().toLowerCase().contains(word);
			if (match)
				found.add(f);
		}
		found.sort(Comparator.comparing((SearchRequest f) -> String.valueOf(f.getName()).toLowerCase()).thenComparing(SearchRequest::getId));
		int from = Math.min(found.size(), pagePosition * pageWidth);
		int to = Math.min(found.size(), from + pageWidth);
		List<SearchRequest> page = new ArrayList<SearchRequest>(found.subList(from, to));
		boolean more = to < found.size();
		return new SharedEntitySearchResult<SearchRequest>()
		{
			public boolean hasMoreResults()
			{
				return more;
			}

			public void foreach(Consumer<SearchRequest> consumer)
			{
				for (SearchRequest f : page)
					consumer.consume(f);
			}
		};
	}
}
