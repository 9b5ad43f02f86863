// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.search;

public class EntityDescriptor
{
	private final String entityType;

	private EntityDescriptor(String entityType)
	{
		this.entityType = entityType;
	}

	public static EntityDescriptor user()
	{
		return new EntityDescriptor("USER");
	}

	public static EntityDescriptor group()
	{
		return new EntityDescriptor("GROUP");
	}

	public String getEntityType()
	{
		return entityType;
	}
}
