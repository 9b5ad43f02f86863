// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.GenericValue;

// Issue links as "IssueLink" rows.
public class MemIssueLinkManager implements IssueLinkManager
{
	public MemIssueLinkManager()
	{
	}

	private static OfBizDelegator delegator()
	{
		return ComponentAccessor.getComponent(OfBizDelegator.class);
	}

	private static List<IssueLinkImpl> links(String end, Long issueId)
	{
		List<IssueLinkImpl> ret = new ArrayList<IssueLinkImpl>();
		for (GenericValue row : delegator().findByAnd("IssueLink", Collections.singletonMap(end, issueId)))
			ret.add(new IssueLinkImpl(row));
		ret.sort(Comparator.comparing((IssueLinkImpl l) -> l.getSequence() == null ? 0L : l.getSequence()).thenComparing(IssueLinkImpl::getId));
		return ret;
	}

	public Collection<IssueLink> getInwardLinks(Long issueId)
	{
		return new ArrayList<IssueLink>(links("destination", issueId));
	}

	/** Admin: the links going out of the issue, by sequence. */
	public List<IssueLinkImpl> getOutwardLinks(Long issueId)
	{
		return links("source", issueId);
	}

	public void removeIssueLink(IssueLink issueLink, User remoteUser)
	{
		delegator().removeByAnd("IssueLink", Collections.singletonMap("id", ((IssueLinkImpl) issueLink).getId()));
	}

	/** Admin: links source -> destination with the link type name (IssueLinkImpl.SUB_TASK for parent -> sub-task). */
	public synchronized IssueLinkImpl createIssueLink(Long sourceId, Long destinationId, String linkTypeName, Long sequence)
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("source", sourceId);
		fields.put("destination", destinationId);
		fields.put("linktype", linkTypeName);
		fields.put("sequence", sequence);
		return new IssueLinkImpl(delegator().createValue("IssueLink", fields));
	}

	/** The parent of a sub-task (source of its inward sub-task link), or null. */
	public Long getParentId(Long issueId)
	{
		for (IssueLinkImpl link : links("destination", issueId))
			if (link.getIssueLinkType().isSubTaskLinkType())
				return link.getSourceId();
		return null;
	}

	/** The sub-tasks of a parent, by sequence. */
	public List<Long> getSubTaskIds(Long parentId)
	{
		List<Long> ids = new ArrayList<Long>();
		for (IssueLinkImpl link : links("source", parentId))
			if (link.getIssueLinkType().isSubTaskLinkType())
				ids.add(link.getDestinationId());
		return ids;
	}

	synchronized void removeLinksOf(Long issueId)
	{
		delegator().removeByAnd("IssueLink", Collections.singletonMap("source", issueId));
		delegator().removeByAnd("IssueLink", Collections.singletonMap("destination", issueId));
	}
}
