// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.util;

import java.sql.Timestamp;
import java.util.Date;

public class JiraDateUtils
{
	public static Date copyDateNullsafe(Date date)
	{
		return (date == null) ? null : new Date(date.getTime());
	}

	public static Date copyOrCreateDateNullsafe(Date date)
	{
		return (date == null) ? new Date() : new Date(date.getTime());
	}

	public static Timestamp copyOrCreateTimestampNullsafe(Date date)
	{
		return new Timestamp((date == null) ? System.currentTimeMillis() : date.getTime());
	}
}
