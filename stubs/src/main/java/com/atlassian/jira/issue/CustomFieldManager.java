// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue;

import java.util.List;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import org.ofbiz.core.entity.GenericValue;

public interface CustomFieldManager
{
	CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts, List<GenericValue> issueTypes);

	CustomField getCustomFieldObject(String id);

	CustomField getCustomFieldObjectByName(String name);

	List<CustomField> getCustomFieldObjects();

	List<CustomField> getCustomFieldObjects(Issue issue);

	CustomFieldType getCustomFieldType(String key);

	CustomFieldSearcher getCustomFieldSearcher(String key);

	void removeCustomField(CustomField field);
}
