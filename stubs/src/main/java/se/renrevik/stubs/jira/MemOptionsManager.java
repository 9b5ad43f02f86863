// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** All options by id. Option objects are the stored ones, so renames and new sequences hold at once. */
public class MemOptionsManager implements OptionsManager
{
	private final Map<Long, OptionImpl> options = new LinkedHashMap<Long, OptionImpl>();
	private long nextId = 10000;

	public synchronized Options getOptions(FieldConfig config)
	{
		return config == null ? null : new OptionsImpl(config, options(config, null), this);
	}

	public synchronized Option findByOptionId(Long optionId)
	{
		return options.get(optionId);
	}

	/** A parent id that names no option (the plugin passes 0) makes a root option. */
	public synchronized Option createOption(FieldConfig config, Long parentOptionId, Long sequence, String value)
	{
		Long parentId = parentOptionId != null && options.containsKey(parentOptionId) ? parentOptionId : null;
		OptionImpl option = new OptionImpl(nextId++, config, parentId, sequence, value, this);
		options.put(option.getOptionId(), option);
		return option;
	}

	/** The options given are the stored objects already. */
	public void updateOptions(Collection<Option> options)
	{
	}

	/** Options of the config under the parent (null: root options), by sequence then id. */
	synchronized List<Option> options(FieldConfig config, Long parentId)
	{
		List<Option> ret = new ArrayList<Option>();
		for (OptionImpl option : options.values())
			if (option.getFieldConfig() == config && Objects.equals(option.getParentId(), parentId))
				ret.add(option);
		ret.sort(Comparator.comparing((Option o) -> o.getSequence() == null ? 0L : o.getSequence()).thenComparing(Option::getOptionId));
		return ret;
	}

	/** Removes the option and its children. */
	synchronized void remove(Option option)
	{
		options.remove(option.getOptionId());
		options.values().removeIf(o -> option.getOptionId().equals(o.getParentId()));
	}

	synchronized void removeAll(FieldConfig config)
	{
		options.values().removeIf(o -> o.getFieldConfig() == config);
	}
}
