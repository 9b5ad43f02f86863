// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

/** Issue types, priorities, resolutions and statuses, each kept in the order added (their sequence). */
public class MemConstantsManager implements ConstantsManager
{
	private final Map<String, IssueType> issueTypes = new LinkedHashMap<String, IssueType>();
	private final Map<String, Priority> priorities = new LinkedHashMap<String, Priority>();
	private final Map<String, Resolution> resolutions = new LinkedHashMap<String, Resolution>();
	private final Map<String, Status> statuses = new LinkedHashMap<String, Status>();
	private String defaultPriorityId;

	// Admin
	public synchronized IssueType addIssueType(String id, String name, String description, boolean subTask)
	{
		return put(issueTypes, new ConstantImpl.IssueTypeImpl(id, name, description, (long) issueTypes.size() + 1, subTask));
	}

	public synchronized Priority addPriority(String id, String name, String description, boolean isDefault)
	{
		if (isDefault)
			defaultPriorityId = id;
		return put(priorities, new ConstantImpl.PriorityImpl(id, name, description, (long) priorities.size() + 1));
	}

	public synchronized Resolution addResolution(String id, String name, String description)
	{
		return put(resolutions, new ConstantImpl.ResolutionImpl(id, name, description, (long) resolutions.size() + 1));
	}

	public synchronized Status addStatus(String id, String name, String description)
	{
		return put(statuses, new ConstantImpl.StatusImpl(id, name, description, (long) statuses.size() + 1));
	}

	private static <T extends ConstantImpl> T put(Map<String, ? super T> map, T constant)
	{
		if (map.containsKey(constant.getId()))
			throw new IllegalArgumentException("Duplicate id " + constant.getId() + " for " + constant.getName());
		map.put(constant.getId(), constant);
		return constant;
	}

	// API
	public synchronized Priority getPriorityObject(String id)
	{
		return priorities.get(id);
	}

	public synchronized Collection<Priority> getPriorityObjects()
	{
		return new ArrayList<Priority>(priorities.values());
	}

	public synchronized Priority getDefaultPriorityObject()
	{
		return defaultPriorityId == null ? null : priorities.get(defaultPriorityId);
	}

	public synchronized Resolution getResolutionObject(String id)
	{
		return resolutions.get(id);
	}

	public synchronized Collection<Resolution> getResolutionObjects()
	{
		return new ArrayList<Resolution>(resolutions.values());
	}

	public synchronized IssueType getIssueTypeObject(String id)
	{
		return issueTypes.get(id);
	}

	public synchronized Collection<IssueType> getAllIssueTypeObjects()
	{
		return new ArrayList<IssueType>(issueTypes.values());
	}

	public synchronized Status getStatusObject(String id)
	{
		return statuses.get(id);
	}

	public synchronized Collection<Status> getStatusObjects()
	{
		return new ArrayList<Status>(statuses.values());
	}
}
