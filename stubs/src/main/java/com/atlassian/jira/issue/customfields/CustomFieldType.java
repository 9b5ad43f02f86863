// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface CustomFieldType
{
	String getKey();

	Object getDefaultValue(FieldConfig config);

	void setDefaultValue(FieldConfig config, Object value);

	void updateValue(CustomField field, Issue issue, Object value);
}
