// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.SearchableField;

/** A Jira system field: id, name, and whether it is searchable. */
public class SystemField implements SearchableField, OrderableField
{
	static final Map<String, SystemField> ALL = new LinkedHashMap<String, SystemField>();
	static
	{
		String[] searchable = { "summary", "Summary", "description", "Description", "environment", "Environment", "project", "Project",
			"issuetype", "Issue Type", "status", "Status", "priority", "Priority", "resolution", "Resolution", "assignee", "Assignee",
			"reporter", "Reporter", "created", "Created", "updated", "Updated", "duedate", "Due Date", "resolutiondate", "Resolved",
			"versions", "Affects Version/s", "fixVersions", "Fix Version/s", "components", "Component/s", "labels", "Labels",
			"comment", "Comment", "timeoriginalestimate", "Original Estimate", "timeestimate", "Remaining Estimate",
			"timespent", "Time Spent", "workratio", "Work Ratio", "security", "Security Level" };
		String[] other = { "issuekey", "Key", "attachment", "Attachment", "timetracking", "Time Tracking", "worklog", "Log Work",
			"issuelinks", "Linked Issues", "subtasks", "Sub-Tasks" };
		for (int i = 0; i < searchable.length; i += 2)
			ALL.put(searchable[i], new SystemField(searchable[i], searchable[i + 1], true));
		for (int i = 0; i < other.length; i += 2)
			ALL.put(other[i], new SystemField(other[i], other[i + 1], false));
	}

	private final String id;
	private final String name;
	final boolean searchable;

	SystemField(String id, String name, boolean searchable)
	{
		this.id = id;
		this.name = name;
		this.searchable = searchable;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void populateFromIssue(Map fieldValuesHolder, Issue issue)
	{
		fieldValuesHolder.put(id, valueOf(issue));
	}

	public void populateFromParams(Map fieldValuesHolder, Map params)
	{
		fieldValuesHolder.put(id, params.get(id));
	}

	private Object valueOf(Issue issue)
	{
		switch (id)
		{
			case "summary": return issue.getSummary();
			case "description": return issue.getDescription();
			case "environment": return issue.getEnvironment();
			case "assignee": return issue.getAssigneeUser() == null ? null : issue.getAssigneeUser().getName();
			case "reporter": return issue.getReporterUser() == null ? null : issue.getReporterUser().getName();
			case "priority": return issue.getPriorityObject() == null ? null : issue.getPriorityObject().getId();
			case "resolution": return issue.getResolutionObject() == null ? null : issue.getResolutionObject().getId();
			case "duedate": return issue.getDueDate();
			case "versions": return issue.getAffectedVersions();
			case "fixVersions": return issue.getFixVersions();
			case "components": return issue.getComponentObjects();
			// Ids without a case here, such as project and issuetype, put null in this stub,
			// whereas Jira's own project and issue type fields put the issue's project id and
			// issue type id.
			default: return null;
		}
	}
}
