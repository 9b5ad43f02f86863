// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** The root options of a field config in sequence order, as read when it was asked for. */
public class OptionsImpl extends ArrayList<Option> implements Options
{
	private final FieldConfig config;
	private final MemOptionsManager manager;

	OptionsImpl(FieldConfig config, List<Option> roots, MemOptionsManager manager)
	{
		super(roots);
		this.config = config;
		this.manager = manager;
	}

	public List<Option> getRootOptions()
	{
		return new ArrayList<Option>(this);
	}

	/** Root or child option of this config. */
	public Option getOptionById(Long optionId)
	{
		OptionImpl option = (OptionImpl) manager.findByOptionId(optionId);
		return option != null && option.getFieldConfig() == config ? option : null;
	}

	public Option getOptionForValue(String value, Long parentOptionId)
	{
		for (Option option : parentOptionId == null ? this : manager.options(config, parentOptionId))
			if (Objects.equals(option.getValue(), value))
				return option;
		return null;
	}

	public void setValue(Option option, String value)
	{
		((OptionImpl) option).setValue(value);
	}

	public void removeOption(Option option)
	{
		manager.remove(option);
		remove(option);
	}
}
