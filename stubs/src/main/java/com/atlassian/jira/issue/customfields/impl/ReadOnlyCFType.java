// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public class ReadOnlyCFType implements CustomFieldType
{
	public String getKey()
	{
		throw new UnsupportedOperationException();
	}

	public Object getDefaultValue(FieldConfig config)
	{
		throw new UnsupportedOperationException();
	}

	public void setDefaultValue(FieldConfig config, Object value)
	{
		throw new UnsupportedOperationException();
	}

	public void updateValue(CustomField field, Issue issue, Object value)
	{
		throw new UnsupportedOperationException();
	}
}
