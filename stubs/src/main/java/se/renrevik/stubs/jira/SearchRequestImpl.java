// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.query.Query;

/** A saved filter: id, name, owner and its parsed JQL. */
public class SearchRequestImpl implements SearchRequest
{
	private final Long id;
	private final String name;
	private final String ownerUserName;
	private final Query query;

	public SearchRequestImpl(Long id, String name, String ownerUserName, Query query)
	{
		this.id = id;
		this.name = name;
		this.ownerUserName = ownerUserName;
		this.query = query;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getOwnerUserName()
	{
		return ownerUserName;
	}

	public Query getQuery()
	{
		return query;
	}
}
