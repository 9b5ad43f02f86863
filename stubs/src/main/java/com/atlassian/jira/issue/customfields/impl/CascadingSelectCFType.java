// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.impl;

import java.util.Set;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public class CascadingSelectCFType implements MultipleSettableCustomFieldType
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

	public Set<Long> getIssueIdsWithValue(CustomField field, Option option)
	{
		throw new UnsupportedOperationException();
	}

	public void removeValue(CustomField field, Issue issue, Option option)
	{
		throw new UnsupportedOperationException();
	}
}
