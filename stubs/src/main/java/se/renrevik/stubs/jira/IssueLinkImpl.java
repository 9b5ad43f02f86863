// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import org.ofbiz.core.entity.GenericValue;

// A link over its "IssueLink" row (source, destination, linktype, sequence). Sub-task links go parent -> sub-task.
public class IssueLinkImpl implements IssueLink
{
	public static final String SUB_TASK = "jira_subtask_link";

	private final GenericValue row;

	public IssueLinkImpl(GenericValue row)
	{
		this.row = row;
	}

	public Long getId()
	{
		return row.getLong("id");
	}

	public Long getSourceId()
	{
		return row.getLong("source");
	}

	public Long getDestinationId()
	{
		return row.getLong("destination");
	}

	public Long getSequence()
	{
		return row.getLong("sequence");
	}

	public String getLinkTypeName()
	{
		return row.getString("linktype");
	}

	public IssueLinkType getIssueLinkType()
	{
		return () -> SUB_TASK.equals(getLinkTypeName());
	}
}
