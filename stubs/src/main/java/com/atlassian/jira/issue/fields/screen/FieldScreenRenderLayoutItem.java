// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldScreenRenderLayoutItem
{
	boolean isShow(Issue issue);

	OrderableField getOrderableField();
}
