// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options extends List<Option>
{
	List<Option> getRootOptions();

	Option getOptionById(Long optionId);

	Option getOptionForValue(String value, Long parentOptionId);

	void setValue(Option option, String value);

	void removeOption(Option option);
}
