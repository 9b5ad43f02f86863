// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.LinkedHashSet;
import java.util.Set;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.SearchableField;

/** The system fields and the custom fields. */
public class MemFieldManager implements FieldManager
{
	public Field getField(String id)
	{
		Field field = SystemField.ALL.get(id);
		return field != null ? field : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObject(id);
	}

	public Set<SearchableField> getAllSearchableFields()
	{
		Set<SearchableField> ret = new LinkedHashSet<SearchableField>();
		for (SystemField field : SystemField.ALL.values())
			if (field.searchable)
				ret.add(field);
		for (CustomField field : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects())
			ret.add(field);
		return ret;
	}

	/** Fields are read live, nothing is cached. */
	public void refresh()
	{
	}
}
