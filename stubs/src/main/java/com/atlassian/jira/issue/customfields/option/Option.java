// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option
{
	Long getOptionId();

	Long getSequence();

	void setSequence(Long sequence);

	String getValue();

	List<Option> getChildOptions();
}
