// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/** Users with passwords, groups and memberships; names are matched ignoring case. */
public class MemCrowdService implements CrowdService
{
	private final Map<String, UserImpl> users = new TreeMap<String, UserImpl>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, GroupImpl> groups = new TreeMap<String, GroupImpl>();
	/** group key -> user keys */
	private final Map<String, Set<String>> members = new HashMap<String, Set<String>>();

	private static String k(String name)
	{
		return name == null ? null : name.toLowerCase(Locale.ROOT);
	}

	// Admin
	public synchronized UserImpl addUser(String name, String password, String displayName, String email)
	{
		if (users.containsKey(k(name)))
			throw new IllegalArgumentException("User " + name + " already exists");
		UserImpl user = new UserImpl(name, displayName, email);
		users.put(k(name), user);
		passwords.put(k(name), password);
		return user;
	}

	public synchronized GroupImpl addGroup(String name)
	{
		if (groups.containsKey(k(name)))
			throw new IllegalArgumentException("Group " + name + " already exists");
		GroupImpl group = new GroupImpl(name);
		groups.put(k(name), group);
		members.put(k(name), new TreeSet<String>());
		return group;
	}

	public synchronized void addMembership(String userName, String groupName)
	{
		if (!users.containsKey(k(userName)) || !groups.containsKey(k(groupName)))
			throw new IllegalArgumentException("No user " + userName + " or no group " + groupName);
		members.get(k(groupName)).add(k(userName));
	}

	public synchronized void removeMembership(String userName, String groupName)
	{
		Set<String> set = members.get(k(groupName));
		if (set != null)
			set.remove(k(userName));
	}

	public synchronized boolean checkPassword(String userName, String password)
	{
		String stored = passwords.get(k(userName));
		return stored != null && stored.equals(password);
	}

	public synchronized boolean isMember(String userName, String groupName)
	{
		Set<String> set = members.get(k(groupName));
		return set != null && set.contains(k(userName));
	}

	/** All users, by name. */
	public synchronized List<UserImpl> getUsers()
	{
		return new ArrayList<UserImpl>(users.values());
	}

	public synchronized UserImpl getUser(String name)
	{
		return users.get(k(name));
	}

	// API
	/** The members of a group (users as children of the group named); groups hold no groups here. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Iterable<T> search(MembershipQuery<T> query)
	{
		List<T> ret = new ArrayList<T>();
		Set<String> set = members.get(k(query.getEntityNameToMatch()));
		// Only the direct user members of a group are answered here. Any other membership query,
		// such as the groups a user is in, gives an empty list. The query's start index is
		// ignored, so a page after the first repeats the first members. Crowd answers those other
		// queries and pages from the start index.
		if (set == null || !"GROUP".equals(query.getEntityToMatch().getEntityType()) || !"USER".equals(query.getEntityToReturn().getEntityType()))
			return ret;
		for (String userKey : set)
		{
			if (query.getMaxResults() >= 0 && ret.size() >= query.getMaxResults())
				break;
			UserImpl user = users.get(userKey);
			ret.add((T) (query.getReturnType() == String.class ? user.getName() : user));
		}
		return ret;
	}

	public synchronized GroupWithAttributes getGroupWithAttributes(String name)
	{
		return groups.get(k(name));
	}

	public synchronized UserWithAttributes getUserWithAttributes(String name)
	{
		return users.get(k(name));
	}

	public synchronized boolean isUserMemberOfGroup(User user, Group group)
	{
		return user != null && group != null && isMember(user.getName(), group.getName());
	}

	public synchronized Group addGroup(Group group) throws OperationFailedException, InvalidGroupException, OperationNotPermittedException
	{
		if (group == null || group.getName() == null || group.getName().trim().isEmpty())
			throw new InvalidGroupException("A group needs a name");
		if (groups.containsKey(k(group.getName())))
			throw new InvalidGroupException("Group " + group.getName() + " already exists");
		return addGroup(group.getName());
	}
}
