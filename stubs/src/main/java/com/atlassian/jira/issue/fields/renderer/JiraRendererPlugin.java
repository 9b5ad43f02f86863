// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;

public interface JiraRendererPlugin
{
	void init(JiraRendererModuleDescriptor jiraRendererModuleDescriptor);

	JiraRendererModuleDescriptor getDescriptor();

	String getRendererType();

	String render(String value, IssueRenderContext context);

	String renderAsText(String value, IssueRenderContext context);

	Object transformForEdit(Object rawValue);

	Object transformFromEdit(Object editValue);
}
