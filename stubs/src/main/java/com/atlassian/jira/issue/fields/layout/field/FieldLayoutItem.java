// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem
{
	String getRendererType();
}
