// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Collection;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;

/** One issue type scheme for all projects: every issue type. */
public class MemIssueTypeSchemeManager implements IssueTypeSchemeManager
{
	public Collection<IssueType> getIssueTypesForProject(Project project)
	{
		return ComponentAccessor.getComponent(ConstantsManager.class).getAllIssueTypeObjects();
	}
}
