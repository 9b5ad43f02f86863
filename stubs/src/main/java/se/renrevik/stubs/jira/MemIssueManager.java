// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

/**
 * Issues: "Issue" rows in the OfBizDelegator, plus per issue the stored custom field values (custom field id ->
 * value object), component ids and affected/fix version ids. updateIssue records what changed as a ChangeGroup
 * with ChangeItems (system fields "jira", custom fields by name "custom") and dispatches an IssueEvent with it.
 */
public class MemIssueManager implements IssueManager
{
	static class Extras
	{
		final Map<String, Object> values = new HashMap<String, Object>();
		List<Long> components = new ArrayList<Long>(), versions = new ArrayList<Long>(), fixVersions = new ArrayList<Long>();

		Extras copy()
		{
			Extras copy = new Extras();
			copy.values.putAll(values);
			copy.components = new ArrayList<Long>(components);
			copy.versions = new ArrayList<Long>(versions);
			copy.fixVersions = new ArrayList<Long>(fixVersions);
			return copy;
		}
	}

	private final Map<Long, Extras> extras = new HashMap<Long, Extras>();
	private final Map<Long, Long> lastNumbers = new HashMap<Long, Long>();
	private long lastWorkflowId = 10000;

	public MemIssueManager()
	{
	}

	private static OfBizDelegator delegator()
	{
		return ComponentAccessor.getComponent(OfBizDelegator.class);
	}

	synchronized Extras extras(Long issueId)
	{
		Extras stored = extras.get(issueId);
		return stored == null ? new Extras() : stored.copy();
	}

	public GenericValue getIssue(Long id)
	{
		return delegator().findById("Issue", id);
	}

	public MutableIssue getIssueObject(Long id)
	{
		GenericValue gv = getIssue(id);
		return gv == null ? null : new IssueImpl(gv);
	}

	public MutableIssue getIssueObject(String key)
	{
		List<GenericValue> rows = key == null ? Collections.<GenericValue>emptyList() : delegator().findByAnd("Issue", Collections.singletonMap("key", key));
		return rows.isEmpty() ? null : new IssueImpl(rows.get(0));
	}

	public Collection<Long> getIssueIdsForProject(Long projectId)
	{
		List<Long> ids = new ArrayList<Long>();
		for (GenericValue row : delegator().findByAnd("Issue", Collections.singletonMap("project", projectId)))
			ids.add(row.getLong("id"));
		return ids;
	}

	/** Admin: every issue, in id order. */
	public List<MutableIssue> getIssueObjects()
	{
		List<MutableIssue> ret = new ArrayList<MutableIssue>();
		for (GenericValue row : delegator().findAll("Issue"))
			ret.add(new IssueImpl(row));
		return ret;
	}

	/** Admin: drops the values of a removed custom field from every issue. */
	public synchronized void removeCustomFieldValues(String customFieldId)
	{
		for (Extras stored : extras.values())
			stored.values.remove(customFieldId);
	}

	/**
	 * Gives the new issue its id, key PROJKEY-N, created/updated times, the first status of its workflow and a
	 * workflow id, stores it with its pending values, and dispatches ISSUE_CREATED. The passed object becomes the
	 * created issue and is returned.
	 */
	public Issue createIssueObject(User remoteUser, Issue issue) throws CreateException
	{
		IssueImpl impl = (IssueImpl) issue;
		GenericValue gv = impl.getGenericValue();
		Project project = impl.getProjectObject();
		if (project == null || impl.getIssueTypeObject() == null || impl.isCreated())
			throw new CreateException();
		// Unlike Jira, which runs the workflow's initial action to set the status and create a
		// workflow entry, this stub takes the first linked status of the workflow and later counts
		// up a workflow id with no workflow entry behind it. As a result, no workflow validators
		// or post functions run on creation.
		if (gv.get("status") == null)
		{
			JiraWorkflow workflow = ComponentAccessor.getComponent(WorkflowManager.class).getWorkflow(project.getId(), gv.getString("type"));
			List<Status> statuses = workflow == null ? null : workflow.getLinkedStatusObjects();
			if (statuses != null && !statuses.isEmpty())
				gv.set("status", statuses.get(0).getId());
		}
		synchronized (this)
		{
			Long last = lastNumbers.get(project.getId());
			if (last == null)
			{
				last = 0L;
				for (GenericValue row : delegator().findByAnd("Issue", Collections.singletonMap("project", project.getId())))
					if (row.get("number") != null)
						last = Math.max(last, row.getLong("number"));
			}
			lastNumbers.put(project.getId(), ++last);
			gv.set("number", last);
			gv.set("key", project.getKey() + "-" + last);
			Timestamp now = UtilDateTime.nowTimestamp();
			if (gv.get("created") == null)
				gv.set("created", now);
			if (gv.get("updated") == null)
				gv.set("updated", gv.get("created"));
			if (gv.get("workflowId") == null)
				gv.set("workflowId", ++lastWorkflowId);
			gv.set("id", delegator().createValue("Issue", gv.getAllFields()).getLong("id"));
			writeExtras(impl);
		}
		dispatch(EventType.ISSUE_CREATED_ID, impl, remoteUser, null, true);
		return impl;
	}

	/** Writes the issue's row and pending values without history or event (MutableIssue.store()). */
	synchronized void store(IssueImpl issue)
	{
		if (!issue.isCreated())
			throw new IllegalStateException("The issue is not created");
		delegator().store(issue.getGenericValue());
		writeExtras(issue);
	}

	private synchronized void writeExtras(IssueImpl issue)
	{
		Extras stored = extras.computeIfAbsent(issue.getId(), k -> new Extras());
		for (Map.Entry<String, Object> value : issue.pendingValues.entrySet())
			if (value.getValue() == null)
				stored.values.remove(value.getKey());
			else
				stored.values.put(value.getKey(), value.getValue());
		if (issue.pendingComponents != null)
			stored.components = new ArrayList<Long>(issue.pendingComponents);
		if (issue.pendingVersions != null)
			stored.versions = new ArrayList<Long>(issue.pendingVersions);
		if (issue.pendingFixVersions != null)
			stored.fixVersions = new ArrayList<Long>(issue.pendingFixVersions);
		issue.pendingValues.clear();
		issue.pendingFields.clear();
		issue.pendingComponents = issue.pendingVersions = issue.pendingFixVersions = null;
	}

	/**
	 * Stores the issue; when anything differs from what was stored, sets "updated" (unless the caller changed it),
	 * writes a change group and dispatches ISSUE_UPDATED (ISSUE_DELETED for that option) carrying it.
	 */
	public void updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail)
	{
		IssueImpl impl = (IssueImpl) issue;
		GenericValue gv = impl.getGenericValue(), before;
		Extras old;
		Map<String, Object> values = new HashMap<String, Object>(impl.pendingValues);
		Map<String, CustomField> fields = new HashMap<String, CustomField>(impl.pendingFields);
		List<Long> components = impl.pendingComponents, versions = impl.pendingVersions, fixVersions = impl.pendingFixVersions;
		// Only the stored state is touched under the lock; names are looked up in other components after it.
		synchronized (this)
		{
			before = getIssue(impl.getId());
			if (before == null)
				throw new IllegalArgumentException("No issue with id " + impl.getId());
			old = extras(impl.getId());
			values.entrySet().removeIf(value -> Objects.equals(old.values.get(value.getKey()), value.getValue()));
			boolean changed = !values.isEmpty() || !ChangeLogUtils.changedFields(before, gv).isEmpty()
				|| differs(old.components, components) || differs(old.versions, versions) || differs(old.fixVersions, fixVersions);
			if (changed && Objects.equals(before.get("updated"), gv.get("updated")))
				gv.set("updated", UtilDateTime.nowTimestamp());
			delegator().store(gv);
			writeExtras(impl);
		}
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		diffComponents(items, old.components, components);
		diffVersions(items, "Version", old.versions, versions);
		diffVersions(items, "Fix Version", old.fixVersions, fixVersions);
		for (Map.Entry<String, Object> value : values.entrySet())
		{
			Object from = old.values.get(value.getKey()), to = value.getValue();
			CustomField field = fields.get(value.getKey());
			if (field == null)
				field = ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObject(value.getKey());
			// In Jira the field's type builds the change item strings through its changelog
			// methods. Here the item always comes from this class's own text and ids formatting,
			// whatever the field type is.
			items.add(new ChangeItemBean("custom", field == null ? value.getKey() : field.getName(), ids(from), text(from), ids(to), text(to)));
		}
		GenericValue changeGroup = ChangeLogUtils.createChangeGroup(user, before, gv, items, true);
		// Any option other than DO_NOT_DISPATCH and ISSUE_DELETED dispatches ISSUE_UPDATED here,
		// so ISSUE_ASSIGNED, for one, gives an update event. Jira dispatches the event type id
		// that the option carries.
		if (changeGroup != null && eventDispatchOption != EventDispatchOption.DO_NOT_DISPATCH)
			dispatch(eventDispatchOption == EventDispatchOption.ISSUE_DELETED ? EventType.ISSUE_DELETED_ID : EventType.ISSUE_UPDATED_ID, impl, user, changeGroup, sendMail);
	}

	private static boolean differs(List<Long> stored, List<Long> pending)
	{
		return pending != null && !new HashSet<Long>(stored).equals(new HashSet<Long>(pending));
	}

	/**
	 * Removes the issue (and its sub-tasks) with its comments, worklogs, history, links, attachments and values, then
	 * dispatches ISSUE_DELETED with an issue object that still holds what was stored.
	 */
	public void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) throws RemoveException
	{
		GenericValue row = issue == null ? null : getIssue(issue.getId());
		if (row == null)
			throw new RemoveException();
		Long id = row.getLong("id");
		MemIssueLinkManager links = (MemIssueLinkManager) ComponentAccessor.getComponent(IssueLinkManager.class);
		for (Long subTaskId : links.getSubTaskIds(id))
		{
			MutableIssue subTask = getIssueObject(subTaskId);
			if (subTask != null)
				deleteIssue(user, subTask, eventDispatchOption, sendMail);
		}
		IssueImpl gone = new IssueImpl(row);
		gone.detach();
		synchronized (this)
		{
			OfBizDelegator delegator = delegator();
			Map<String, Object> ofIssue = Collections.singletonMap("issue", id);
			((MemAttachmentManager) ComponentAccessor.getComponent(AttachmentManager.class)).removeAttachments(gone);
			delegator.removeByAnd("Action", ofIssue);
			delegator.removeByAnd("Worklog", ofIssue);
			for (GenericValue group : delegator.findByAnd("ChangeGroup", ofIssue))
			{
				delegator.removeByAnd("ChangeItem", Collections.singletonMap("group", group.getLong("id")));
				delegator.removeValue(group);
			}
			links.removeLinksOf(id);
			extras.remove(id);
			delegator.removeValue(row);
		}
		if (eventDispatchOption != EventDispatchOption.DO_NOT_DISPATCH)
			dispatch(EventType.ISSUE_DELETED_ID, gone, user, null, sendMail);
	}

	private static void dispatch(Long eventTypeId, Issue issue, User user, GenericValue changeGroup, boolean sendMail)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("eventsource", "action");
		ComponentAccessor.getIssueEventManager().dispatchEvent(eventTypeId, issue, user, null, null, changeGroup, params, sendMail);
	}

	// One item per removed (old id/name) and per added (new id/name) entry.
	private static void diffComponents(List<ChangeItemBean> items, List<Long> from, List<Long> to)
	{
		if (to == null)
			return;
		for (ProjectComponent c : IssueImpl.components(from))
			if (!to.contains(c.getId()))
				items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Component", c.getId().toString(), c.getName(), null, null));
		for (ProjectComponent c : IssueImpl.components(to))
			if (!from.contains(c.getId()))
				items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Component", null, null, c.getId().toString(), c.getName()));
	}

	private static void diffVersions(List<ChangeItemBean> items, String field, List<Long> from, List<Long> to)
	{
		if (to == null)
			return;
		for (Version v : IssueImpl.versions(from))
			if (!to.contains(v.getId()))
				items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, field, v.getId().toString(), v.getName(), null, null));
		for (Version v : IssueImpl.versions(to))
			if (!from.contains(v.getId()))
				items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, field, null, null, v.getId().toString(), v.getName()));
	}

	/** The readable form of a custom field value, as change items hold it. */
	public static String text(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Option)
			return ((Option) value).getValue();
		if (value instanceof Version)
			return ((Version) value).getName();
		if (value instanceof Project)
			return ((Project) value).getName();
		if (value instanceof GenericValue)
			return ((GenericValue) value).getString(((GenericValue) value).get("name") != null ? "name" : "id");
		if (value instanceof Map || value instanceof Collection)
		{
			StringJoiner joiner = new StringJoiner(value instanceof Map ? " - " : ", ");
			for (Object element : value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value)
				joiner.add(String.valueOf(text(element)));
			return joiner.toString();
		}
		return value.toString();
	}

	// The ids of option, version and project values (joined for several); other values have none.
	private static String ids(Object value)
	{
		if (value instanceof Option)
			return String.valueOf(((Option) value).getOptionId());
		if (value instanceof Version)
			return String.valueOf(((Version) value).getId());
		if (value instanceof Project)
			return String.valueOf(((Project) value).getId());
		if (value instanceof GenericValue)
			return ((GenericValue) value).getString("id");
		if (value instanceof Map || value instanceof Collection)
		{
			StringJoiner joiner = new StringJoiner(",");
			for (Object element : value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value)
				joiner.add(String.valueOf(ids(element)));
			return joiner.toString();
		}
		return null;
	}
}
