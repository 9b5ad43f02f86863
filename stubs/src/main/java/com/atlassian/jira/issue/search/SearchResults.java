// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.search;

import java.util.List;

import com.atlassian.jira.issue.Issue;

public interface SearchResults
{
	List<Issue> getIssues();
}
