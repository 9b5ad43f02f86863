// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.util.JiraDurationUtils;

/** Seconds as "1 day, 2 hours, 30 minutes" (a day of 24 hours). */
public class MemJiraDurationUtils implements JiraDurationUtils
{
	public String getFormattedDuration(Long duration)
	{
		if (duration == null)
			return "";
		long minutes = duration / 60;
		StringBuilder b = new StringBuilder();
		part(b, minutes / (24 * 60), "day");
		part(b, minutes / 60 % 24, "hour");
		part(b, minutes % 60, "minute");
		return b.length() == 0 ? "0 minutes" : b.toString();
	}

	private static void part(StringBuilder b, long n, String unit)
	{
		if (n != 0)
			b.append(b.length() == 0 ? "" : ", ").append(n).append(' ').append(unit).append(n == 1 ? "" : "s");
	}
}
