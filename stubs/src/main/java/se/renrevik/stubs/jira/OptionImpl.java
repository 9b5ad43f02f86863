// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.List;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** An option of a field config; a root option has no parent. Equal by id. */
public class OptionImpl implements Option
{
	private final Long id;
	private final FieldConfig config;
	private final Long parentId;
	private final MemOptionsManager manager;
	private volatile Long sequence;
	private volatile String value;

	OptionImpl(Long id, FieldConfig config, Long parentId, Long sequence, String value, MemOptionsManager manager)
	{
		this.id = id;
		this.config = config;
		this.parentId = parentId;
		this.sequence = sequence;
		this.value = value;
		this.manager = manager;
	}

	public Long getOptionId()
	{
		return id;
	}

	public FieldConfig getFieldConfig()
	{
		return config;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public Long getSequence()
	{
		return sequence;
	}

	public void setSequence(Long sequence)
	{
		this.sequence = sequence;
	}

	public String getValue()
	{
		return value;
	}

	void setValue(String value)
	{
		this.value = value;
	}

	public List<Option> getChildOptions()
	{
		return manager.options(config, id);
	}

	public boolean equals(Object o)
	{
		return o instanceof OptionImpl && ((OptionImpl) o).id.equals(id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return value;
	}
}
