// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.web.bean;

public class PagerFilter
{
	public static PagerFilter getUnlimitedFilter()
	{
		return new PagerFilter();
	}
}
