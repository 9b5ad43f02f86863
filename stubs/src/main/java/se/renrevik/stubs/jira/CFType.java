// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

/** Base of the custom field types: the key they are registered under, defaults kept on the field config, and the
 * stored value of an issue (read and written through the issue manager's issue objects). */
public abstract class CFType implements CustomFieldType
{
	private volatile String key = "";

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public Object getDefaultValue(FieldConfig config)
	{
		return config == null ? null : ((FieldConfigImpl) config).getDefaultValue();
	}

	public void setDefaultValue(FieldConfig config, Object value)
	{
		((FieldConfigImpl) config).setDefaultValue(value);
	}

	/** Writes the value as stored for the issue (an issue not created yet just takes it). */
	public void updateValue(CustomField field, Issue issue, Object value)
	{
		if (issue.getId() == null)
		{
			((MutableIssue) issue).setCustomFieldValue(field, value);
			return;
		}
		MutableIssue stored = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getId());
		stored.setCustomFieldValue(field, value);
		stored.store();
	}

	/** The value stored for the issue, not what the given issue object holds unsaved. */
	public static Object storedValue(CustomField field, Issue issue)
	{
		if (issue == null || issue.getId() == null)
			return null;
		Issue stored = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getId());
		return stored == null ? null : stored.getCustomFieldValue(field);
	}

	/** Base of the types whose values are options (Option, a list of them, or a cascading map). */
	public abstract static class OptionType extends CFType
	{
		/** Options removed since the default was set no longer count. */
		public Object getDefaultValue(FieldConfig config)
		{
			Object value = super.getDefaultValue(config);
			if (value instanceof Option)
				return exists((Option) value) ? value : null;
			if (value instanceof Collection)
			{
				ArrayList<Object> kept = new ArrayList<Object>();
				for (Object o : (Collection<?>) value)
					if (!(o instanceof Option) || exists((Option) o))
						kept.add(o);
				return kept;
			}
			return value;
		}

		private static boolean exists(Option option)
		{
			return ComponentAccessor.getComponent(OptionsManager.class).findByOptionId(option.getOptionId()) != null;
		}

		public Set<Long> getIssueIdsWithValue(CustomField field, Option option)
		{
			Set<Long> ret = new TreeSet<Long>();
			IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
			for (Project project : ComponentAccessor.getComponent(ProjectManager.class).getProjectObjects())
			{
				try
				{
					for (Long id : issueManager.getIssueIdsForProject(project.getId()))
						if (holds(storedValue(field, issueManager.getIssueObject(id)), option))
							ret.add(id);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			return ret;
		}

		public void removeValue(CustomField field, Issue issue, Option option)
		{
			Object value = storedValue(field, issue);
			if (holds(value, option))
				updateValue(field, issue, without(value, option));
		}

		private static boolean holds(Object value, Option option)
		{
			if (value instanceof Collection)
				return ((Collection<?>) value).contains(option);
			if (value instanceof Map)
				return ((Map<?, ?>) value).containsValue(option);
			return Objects.equals(value, option);
		}

		private static Object without(Object value, Option option)
		{
			if (value instanceof Collection)
			{
				ArrayList<Object> kept = new ArrayList<Object>((Collection<?>) value);
				kept.removeIf(o -> Objects.equals(o, option));
				return kept.isEmpty() ? null : kept;
			}
			if (value instanceof Map)
			{
				// A cascading value: the parent under the key null, the child under "1".
				Map<String, Object> map = new HashMap<String, Object>((Map<String, Object>) value);
				if (Objects.equals(map.get(null), option))
					return null;
				map.remove("1");
				return map;
			}
			return null;
		}
	}
}
