// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

/** A custom field "customfield_<id>" with its type, searcher and config schemes. Its values live on the issues. */
public class CustomFieldImpl implements CustomField
{
	private final Long id;
	private volatile String name;
	private volatile String description;
	private final CustomFieldType type;
	private final CustomFieldSearcher searcher;
	private final List<FieldConfigSchemeImpl> schemes = new CopyOnWriteArrayList<FieldConfigSchemeImpl>();

	public CustomFieldImpl(Long id, String name, String description, CustomFieldType type, CustomFieldSearcher searcher)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.searcher = searcher;
	}

	public String getId()
	{
		return "customfield_" + id;
	}

	public Long getIdAsLong()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getNameKey()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public CustomFieldType getCustomFieldType()
	{
		return type;
	}

	public CustomFieldSearcher getCustomFieldSearcher()
	{
		return searcher;
	}

	public List<FieldConfigScheme> getConfigurationSchemes()
	{
		return new ArrayList<FieldConfigScheme>(schemes);
	}

	List<FieldConfigSchemeImpl> schemes()
	{
		return schemes;
	}

	public FieldConfig getRelevantConfig(Issue issue)
	{
		Long projectId = issue.getProjectObject() == null ? null : issue.getProjectObject().getId();
		String typeId = issue.getIssueTypeObject() == null ? null : issue.getIssueTypeObject().getId();
		return relevantConfig(projectId, typeId);
	}

	public FieldConfig getRelevantConfig(IssueContextImpl issueContext)
	{
		return relevantConfig(issueContext.getProjectId(), issueContext.getIssueTypeId());
	}

	/** A matching project scheme wins over the global one; null when none matches. */
	private FieldConfig relevantConfig(Long projectId, String issueTypeId)
	{
		FieldConfigScheme global = null;
		for (FieldConfigSchemeImpl scheme : schemes)
			if (scheme.matches(projectId, issueTypeId))
			{
				if (!scheme.isGlobal())
					return scheme.getOneAndOnlyConfig();
				if (global == null)
					global = scheme;
			}
		return global == null ? null : global.getOneAndOnlyConfig();
	}

	/** The stored value (see CFType.storedValue). */
	public Object getValue(Issue issue)
	{
		return CFType.storedValue(this, issue);
	}

	public boolean hasValue(Issue issue)
	{
		return issue.getCustomFieldValue(this) != null;
	}

	public boolean canRemoveValueFromIssueObject(Issue issue)
	{
		return true;
	}

	public void removeValueFromIssueObject(MutableIssue issue)
	{
		issue.setCustomFieldValue(this, null);
	}

	/** Name and description are kept as they are set. */
	public void store()
	{
	}

	public boolean equals(Object o)
	{
		return o instanceof CustomFieldImpl && ((CustomFieldImpl) o).id.equals(id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}
}
