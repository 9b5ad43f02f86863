// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields.layout.field;

import java.util.List;

public interface FieldLayoutManager
{
	FieldLayout getFieldLayout();

	List<EditableFieldLayout> getEditableFieldLayouts();

	void storeEditableFieldLayout(EditableFieldLayout editableFieldLayout);
}
