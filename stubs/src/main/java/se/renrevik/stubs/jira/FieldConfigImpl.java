// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.issue.fields.config.FieldConfig;

/** The one config of a field config scheme: it holds the default value. */
public class FieldConfigImpl implements FieldConfig
{
	private final Long id;
	private volatile Object defaultValue;

	public FieldConfigImpl(Long id)
	{
		this.id = id;
	}

	public Long getId()
	{
		return id;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}
}
