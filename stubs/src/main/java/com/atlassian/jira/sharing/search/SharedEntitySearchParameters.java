// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.sharing.search;

public class SharedEntitySearchParameters
{
	public enum TextSearchMode
	{
		/**
		 * Only OR exists here; Jira's TextSearchMode also has AND and EXACT.
		 */
		OR
	}

	private final String name;
	private final String description;
	private final String userName;
	private final TextSearchMode textSearchMode;

	public SharedEntitySearchParameters(String name, String description, String userName, TextSearchMode textSearchMode)
	{
		this.name = name;
		this.description = description;
		this.userName = userName;
		this.textSearchMode = textSearchMode;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getUserName()
	{
		return userName;
	}

	public TextSearchMode getTextSearchMode()
	{
		return textSearchMode;
	}
}
