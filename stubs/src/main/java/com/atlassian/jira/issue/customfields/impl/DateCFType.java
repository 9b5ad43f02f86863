// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import se.renrevik.stubs.jira.CFType;

public class DateCFType extends CFType
{
	/** The default is the "now" marker. */
	public boolean isUseNow(FieldConfig config)
	{
		return DatePickerConverter.USE_NOW_DATE.equals(getDefaultValue(config));
	}
}
