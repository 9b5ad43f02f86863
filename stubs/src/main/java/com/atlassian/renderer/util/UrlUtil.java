// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.renderer.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UrlUtil
{
	public static List URL_PROTOCOLS = Collections.unmodifiableList(Arrays.asList("http://", "https://", "ftp://", "ftps://", "mailto:", "news:", "irc://", "file:"));
}
