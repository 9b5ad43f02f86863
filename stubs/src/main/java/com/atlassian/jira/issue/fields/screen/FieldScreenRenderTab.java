// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenRenderTab
{
	List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItemsForProcessing();
}
