// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import org.ofbiz.core.entity.GenericValue;

/** Custom fields, the custom field types and searchers by key, and the config schemes of the fields. */
public class MemCustomFieldManager implements CustomFieldManager
{
	public static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";

	private final Map<String, CustomFieldType> types = new LinkedHashMap<String, CustomFieldType>();
	private final Map<String, CustomFieldSearcher> searchers = new LinkedHashMap<String, CustomFieldSearcher>();
	private final Map<String, CustomFieldImpl> fields = new LinkedHashMap<String, CustomFieldImpl>();
	private long nextFieldId = 10000;
	private long nextSchemeId = 10000;

	/** Admin: registers a custom field type under its full key (a CFType learns its key here). */
	public synchronized void addCustomFieldType(String key, CustomFieldType type)
	{
		if (type instanceof CFType)
			((CFType) type).setKey(key);
		types.put(key, type);
	}

	/** Admin: registers a searcher under its full key. */
	public synchronized void addSearcher(String key)
	{
		searchers.put(key, Searcher.forKey(key));
	}

	/** Admin: Jira's system custom field types and searchers (keys with the prefix SYSTEM). */
	public void addBuiltIns()
	{
		addCustomFieldType(SYSTEM + "textfield", new RenderableTextCFType());
		addCustomFieldType(SYSTEM + "textarea", new TextAreaCFType());
		addCustomFieldType(SYSTEM + "readonlyfield", new ReadOnlyCFType());
		addCustomFieldType(SYSTEM + "url", new URLCFType());
		addCustomFieldType(SYSTEM + "float", new NumberCFType());
		addCustomFieldType(SYSTEM + "datepicker", new DateCFType());
		addCustomFieldType(SYSTEM + "datetime", new DateTimeCFType());
		addCustomFieldType(SYSTEM + "select", new SelectCFType());
		// Radio buttons and multi checkboxes get plain select and multi select type objects here,
		// each its own instance keyed by its own key. Jira registers subclasses of those types for
		// them, so instanceof checks against those subclasses fail in this stub.
		addCustomFieldType(SYSTEM + "radiobuttons", new SelectCFType());
		addCustomFieldType(SYSTEM + "multiselect", new MultiSelectCFType());
		addCustomFieldType(SYSTEM + "multicheckboxes", new MultiSelectCFType());
		addCustomFieldType(SYSTEM + "cascadingselect", new CascadingSelectCFType());
		addCustomFieldType(SYSTEM + "project", new ProjectCFType());
		addCustomFieldType(SYSTEM + "version", new VersionCFType(false));
		addCustomFieldType(SYSTEM + "multiversion", new VersionCFType(true));
		for (String searcher : Searcher.KINDS.keySet())
			addSearcher(SYSTEM + searcher);
	}

	public synchronized CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts, List<GenericValue> issueTypes)
	{
		CustomFieldImpl field = new CustomFieldImpl(nextFieldId++, fieldName, description, fieldType, customFieldSearcher);
		List<String> issueTypeIds = new ArrayList<String>();
		for (GenericValue issueType : issueTypes)
			issueTypeIds.add(issueType == null ? null : issueType.getString("id"));
		field.schemes().add(newScheme(fieldName, contexts, issueTypeIds));
		fields.put(field.getId(), field);
		return field;
	}

	/** A scheme for the given contexts (a context without a project makes it global); null issue types = all. */
	synchronized FieldConfigSchemeImpl newScheme(String fieldName, List<JiraContextNode> contexts, List<String> issueTypeIds)
	{
		List<Long> projectIds = new ArrayList<Long>();
		boolean global = contexts.isEmpty();
		for (JiraContextNode node : contexts)
			if (node.getProjectId() == null)
				global = true;
			else
				projectIds.add(node.getProjectId());
		if (global)
			projectIds.clear();
		if (issueTypeIds == null)
		{
			issueTypeIds = new ArrayList<String>();
			issueTypeIds.add(null);
		}
		return new FieldConfigSchemeImpl(nextSchemeId++, "Default Configuration Scheme for " + fieldName, projectIds, issueTypeIds);
	}

	synchronized void removeScheme(Long schemeId)
	{
		for (CustomFieldImpl field : fields.values())
			for (FieldConfigSchemeImpl scheme : field.schemes())
				if (scheme.getId().equals(schemeId))
				{
					field.schemes().remove(scheme);
					((MemOptionsManager) ComponentAccessor.getComponent(OptionsManager.class)).removeAll(scheme.getOneAndOnlyConfig());
				}
	}

	public synchronized CustomField getCustomFieldObject(String id)
	{
		return id == null ? null : fields.get(id);
	}

	public synchronized CustomField getCustomFieldObjectByName(String name)
	{
		for (CustomFieldImpl field : fields.values())
			if (field.getName().equals(name))
				return field;
		return null;
	}

	public synchronized List<CustomField> getCustomFieldObjects()
	{
		return new ArrayList<CustomField>(fields.values());
	}

	/** The fields that have a config for the issue's project and issue type. */
	public List<CustomField> getCustomFieldObjects(Issue issue)
	{
		List<CustomField> ret = new ArrayList<CustomField>();
		for (CustomField field : getCustomFieldObjects())
			if (field.getRelevantConfig(issue) != null)
				ret.add(field);
		return ret;
	}

	public synchronized CustomFieldType getCustomFieldType(String key)
	{
		return types.get(key);
	}

	public synchronized CustomFieldSearcher getCustomFieldSearcher(String key)
	{
		return searchers.get(key);
	}

	/** Also drops its options and the values issues held for it. */
	public void removeCustomField(CustomField field)
	{
		CustomFieldImpl removed;
		synchronized (this)
		{
			removed = fields.remove(field.getId());
		}
		if (removed == null)
			return;
		for (FieldConfigSchemeImpl scheme : removed.schemes())
			((MemOptionsManager) ComponentAccessor.getComponent(OptionsManager.class)).removeAll(scheme.getOneAndOnlyConfig());
		ComponentAccessor.getComponent(MemIssueManager.class).removeCustomFieldValues(field.getId());
	}
}
