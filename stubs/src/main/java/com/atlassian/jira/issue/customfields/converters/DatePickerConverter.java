// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.converters;

import java.util.Date;

public class DatePickerConverter
{
	public static final Date USE_NOW_DATE = new Date(0L);
}
