// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields;

import java.util.Set;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;

public interface MultipleSettableCustomFieldType extends CustomFieldType
{
	Set<Long> getIssueIdsWithValue(CustomField field, Option option);

	void removeValue(CustomField field, Issue issue, Option option);
}
