// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;

// Searches evaluate the stored issues directly; reindexing only checks that the issue is stored.
public class MemIssueIndexManager implements IssueIndexManager
{
	public MemIssueIndexManager()
	{
	}

	public void reIndex(Issue issue) throws IndexException
	{
		if (issue == null || ComponentAccessor.getComponent(IssueManager.class).getIssue(issue.getId()) == null)
			throw new IndexException("No stored issue " + issue);
	}
}
