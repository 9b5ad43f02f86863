// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package org.ofbiz.core.util;

import java.sql.Timestamp;

public class UtilDateTime
{
	public static Timestamp nowTimestamp()
	{
		return new Timestamp(System.currentTimeMillis());
	}
}
