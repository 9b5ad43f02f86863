// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields;

import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

/**
 * Custom field metadata, type and config schemes, the config for an issue or context, and
 * per-issue values.
 */
public interface CustomField extends SearchableField
{
	Long getIdAsLong();

	String getNameKey();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	CustomFieldType getCustomFieldType();

	CustomFieldSearcher getCustomFieldSearcher();

	List<FieldConfigScheme> getConfigurationSchemes();

	FieldConfig getRelevantConfig(Issue issue);

	FieldConfig getRelevantConfig(IssueContextImpl issueContext);

	Object getValue(Issue issue);

	boolean hasValue(Issue issue);

	boolean canRemoveValueFromIssueObject(Issue issue);

	void removeValueFromIssueObject(MutableIssue issue);

	void store();
}
