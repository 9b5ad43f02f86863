// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.sharing.search;

public class SharedEntitySearchParametersBuilder
{
	private String name;
	private String description;
	private String userName;
	private SharedEntitySearchParameters.TextSearchMode textSearchMode;

	public SharedEntitySearchParametersBuilder setName(String name)
	{
		this.name = name;
		return this;
	}

	public SharedEntitySearchParametersBuilder setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public SharedEntitySearchParametersBuilder setUserName(String userName)
	{
		this.userName = userName;
		return this;
	}

	public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode textSearchMode)
	{
		this.textSearchMode = textSearchMode;
		return this;
	}

	/**
	 * Only four parameters are kept here; Jira's builder also takes favourite, share type and sort
	 * settings.
	 */
	public SharedEntitySearchParameters toSearchParameters()
	{
		return new SharedEntitySearchParameters(name, description, userName, textSearchMode);
	}
}
