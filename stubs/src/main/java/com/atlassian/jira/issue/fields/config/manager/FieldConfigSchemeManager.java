// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.config.manager;

import java.util.List;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

public interface FieldConfigSchemeManager
{
	FieldConfigScheme createDefaultScheme(CustomField field, List<JiraContextNode> contexts);

	void removeFieldConfigScheme(Long schemeId);
}
