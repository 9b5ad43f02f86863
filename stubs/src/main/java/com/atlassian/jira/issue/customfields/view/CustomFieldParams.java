// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.view;

import java.util.Map;

public interface CustomFieldParams
{
	Map getKeysAndValues();
}
