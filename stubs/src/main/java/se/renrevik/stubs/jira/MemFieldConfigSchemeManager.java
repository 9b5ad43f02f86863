// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;

/** Adds and removes config schemes of custom fields (kept by MemCustomFieldManager). */
public class MemFieldConfigSchemeManager implements FieldConfigSchemeManager
{
	public FieldConfigScheme createDefaultScheme(CustomField field, List<JiraContextNode> contexts)
	{
		MemCustomFieldManager manager = (MemCustomFieldManager) ComponentAccessor.getComponent(CustomFieldManager.class);
		FieldConfigSchemeImpl scheme = manager.newScheme(field.getName(), contexts, null);
		((CustomFieldImpl) manager.getCustomFieldObject(field.getId())).schemes().add(scheme);
		return scheme;
	}

	public void removeFieldConfigScheme(Long schemeId)
	{
		((MemCustomFieldManager) ComponentAccessor.getComponent(CustomFieldManager.class)).removeScheme(schemeId);
	}
}
