// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.config.manager;

import java.util.Collection;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public interface IssueTypeSchemeManager
{
	Collection<IssueType> getIssueTypesForProject(Project project);
}
