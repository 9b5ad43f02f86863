// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;

/** The container's JiraContextTreeManager. */
public class MemJiraContextTreeManager extends JiraContextTreeManager
{
	public MemJiraContextTreeManager()
	{
		super(null, null);
	}
}
