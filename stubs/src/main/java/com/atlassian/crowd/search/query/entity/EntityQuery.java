// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.search.query.entity;

public class EntityQuery
{
	public static final int ALL_RESULTS = -1;
}
