// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.manager;

import java.util.Collection;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface OptionsManager
{
	Options getOptions(FieldConfig config);

	Option findByOptionId(Long optionId);

	Option createOption(FieldConfig config, Long parentOptionId, Long sequence, String value);

	void updateOptions(Collection<Option> options);
}
