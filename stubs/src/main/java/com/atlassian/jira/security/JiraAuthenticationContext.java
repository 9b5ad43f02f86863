// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.security;

import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext
{
	I18nHelper getI18nHelper();
}
