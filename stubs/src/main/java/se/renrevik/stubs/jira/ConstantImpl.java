// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.Objects;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

/** An issue constant (issue type, priority, resolution, status); equal when of the same kind with the same id. */
public abstract class ConstantImpl
{
	private final String id;
	private final String name;
	private final String description;
	private final Long sequence;

	ConstantImpl(String id, String name, String description, Long sequence)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.sequence = sequence;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public Long getSequence()
	{
		return sequence;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && Objects.equals(id, ((ConstantImpl) o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static class IssueTypeImpl extends ConstantImpl implements IssueType
	{
		private final boolean subTask;

		public IssueTypeImpl(String id, String name, String description, Long sequence, boolean subTask)
		{
			super(id, name, description, sequence);
			this.subTask = subTask;
		}

		public boolean isSubTask()
		{
			return subTask;
		}
	}

	public static class PriorityImpl extends ConstantImpl implements Priority
	{
		public PriorityImpl(String id, String name, String description, Long sequence)
		{
			super(id, name, description, sequence);
		}
	}

	public static class ResolutionImpl extends ConstantImpl implements Resolution
	{
		public ResolutionImpl(String id, String name, String description, Long sequence)
		{
			super(id, name, description, sequence);
		}
	}

	public static class StatusImpl extends ConstantImpl implements Status
	{
		public StatusImpl(String id, String name, String description, Long sequence)
		{
			super(id, name, description, sequence);
		}
	}
}
