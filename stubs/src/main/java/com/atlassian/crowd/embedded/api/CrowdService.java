// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public interface CrowdService
{
	<T> Iterable<T> search(MembershipQuery<T> query);

	GroupWithAttributes getGroupWithAttributes(String name);

	UserWithAttributes getUserWithAttributes(String name);

	boolean isUserMemberOfGroup(User user, Group group);

	Group addGroup(Group group) throws OperationFailedException, InvalidGroupException, OperationNotPermittedException;
}
