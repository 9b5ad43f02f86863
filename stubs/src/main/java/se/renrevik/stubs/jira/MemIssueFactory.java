// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import org.ofbiz.core.entity.GenericValue;

public class MemIssueFactory implements IssueFactory
{
	public MemIssueFactory()
	{
	}

	// A new issue, not created until IssueManager.createIssueObject.
	public MutableIssue getIssue()
	{
		return new IssueImpl(new GenericValue("Issue"));
	}

	// An issue over the given row (the row is shared, not copied).
	public MutableIssue getIssue(GenericValue issueGV)
	{
		return issueGV == null ? null : new IssueImpl(issueGV);
	}
}
