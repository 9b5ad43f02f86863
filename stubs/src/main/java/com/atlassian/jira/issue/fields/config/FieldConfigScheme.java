// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.config;

import java.util.Collection;
import java.util.List;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public interface FieldConfigScheme
{
	Long getId();

	String getName();

	boolean isGlobal();

	FieldConfig getOneAndOnlyConfig();

	List<Project> getAssociatedProjectObjects();

	Collection<IssueType> getAssociatedIssueTypeObjects();
}
