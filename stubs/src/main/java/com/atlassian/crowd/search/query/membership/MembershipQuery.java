// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Unlike Crowd's MembershipQuery, this stub has no start index, so results cannot be paged.
 */
public class MembershipQuery<T>
{
	private final Class<T> returnType;
	private final EntityDescriptor entityToReturn;
	private final EntityDescriptor entityToMatch;
	private final String entityNameToMatch;
	private final int maxResults;

	public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch, String entityNameToMatch, int maxResults)
	{
		this.returnType = returnType;
		this.entityToReturn = entityToReturn;
		this.entityToMatch = entityToMatch;
		this.entityNameToMatch = entityNameToMatch;
		this.maxResults = maxResults;
	}

	public Class<T> getReturnType()
	{
		return returnType;
	}

	public EntityDescriptor getEntityToReturn()
	{
		return entityToReturn;
	}

	public EntityDescriptor getEntityToMatch()
	{
		return entityToMatch;
	}

	public String getEntityNameToMatch()
	{
		return entityNameToMatch;
	}

	public int getMaxResults()
	{
		return maxResults;
	}
}
