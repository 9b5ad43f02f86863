// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager
{
	Field getField(String id);

	Set<SearchableField> getAllSearchableFields();

	void refresh();
}
