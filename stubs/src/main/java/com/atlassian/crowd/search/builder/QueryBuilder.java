// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public class QueryBuilder
{
	public static <T> EntityQueryBuilder<T> queryFor(Class<T> returnType, EntityDescriptor entity)
	{
		return new EntityQueryBuilder<T>(returnType, entity);
	}

	public static class EntityQueryBuilder<T>
	{
		private final Class<T> returnType;
		private final EntityDescriptor entity;

		EntityQueryBuilder(Class<T> returnType, EntityDescriptor entity)
		{
			this.returnType = returnType;
			this.entity = entity;
		}

		public MembershipQueryBuilder<T> childrenOf(EntityDescriptor parentEntity)
		{
			// Crowd's builder records whether children or parents are wanted, and its query keeps
			// that flag. This stub keeps no direction: parentEntity simply becomes the query's
			// entity to match.
			return new MembershipQueryBuilder<T>(returnType, entity, parentEntity);
		}
	}

	public static class MembershipQueryBuilder<T>
	{
		private final Class<T> returnType;
		private final EntityDescriptor entity;
		private final EntityDescriptor parentEntity;

		MembershipQueryBuilder(Class<T> returnType, EntityDescriptor entity, EntityDescriptor parentEntity)
		{
			this.returnType = returnType;
			this.entity = entity;
			this.parentEntity = parentEntity;
		}

		public NamedMembershipQueryBuilder<T> withName(String name)
		{
			return new NamedMembershipQueryBuilder<T>(returnType, entity, parentEntity, name);
		}
	}

	public static class NamedMembershipQueryBuilder<T>
	{
		private final Class<T> returnType;
		private final EntityDescriptor entity;
		private final EntityDescriptor parentEntity;
		private final String name;

		NamedMembershipQueryBuilder(Class<T> returnType, EntityDescriptor entity, EntityDescriptor parentEntity, String name)
		{
			this.returnType = returnType;
			this.entity = entity;
			this.parentEntity = parentEntity;
			this.name = name;
		}

		public MembershipQuery<T> returningAtMost(int maxResults)
		{
			return new MembershipQuery<T>(returnType, entity, parentEntity, name, maxResults);
		}
	}
}
