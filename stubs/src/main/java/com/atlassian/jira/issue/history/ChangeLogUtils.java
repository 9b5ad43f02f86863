// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

public class ChangeLogUtils
{
	/**
	 * Writes a "ChangeGroup" row for the issue of `after` with one "ChangeItem" row per given item, plus (when
	 * generateChangeItems) one "jira" item per Issue row field that differs between before and after.
	 * Returns the ChangeGroup row, or null when there is nothing to record.
	 */
	public static GenericValue createChangeGroup(User changeAuthor, GenericValue before, GenericValue after, List<ChangeItemBean> changeItems, boolean generateChangeItems)
	{
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		if (changeItems != null)
			items.addAll(changeItems);
		if (generateChangeItems && before != null && after != null)
			items.addAll(generateChangeItems(before, after));
		if (items.isEmpty() || after == null)
			return null;
		OfBizDelegator delegator = ComponentAccessor.getComponent(OfBizDelegator.class);
		Map<String, Object> group = new HashMap<String, Object>();
		group.put("issue", after.getLong("id"));
		group.put("author", changeAuthor == null ? null : changeAuthor.getName());
		group.put("created", UtilDateTime.nowTimestamp());
		GenericValue changeGroup = delegator.createValue("ChangeGroup", group);
		for (ChangeItemBean bean : items)
		{
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("group", changeGroup.getLong("id"));
			item.put("fieldtype", bean.getFieldType());
			item.put("field", bean.getField());
			item.put("oldvalue", bean.getFrom());
			item.put("oldstring", bean.getFromString());
			item.put("newvalue", bean.getTo());
			item.put("newstring", bean.getToString());
			delegator.createValue("ChangeItem", item);
		}
		return changeGroup;
	}

	// The Issue row fields that differ; "id", "updated" and "workflowId" are not history.
	public static TreeSet<String> changedFields(GenericValue before, GenericValue after)
	{
		Map<String, Object> from = before.getAllFields(), to = after.getAllFields();
		TreeSet<String> names = new TreeSet<String>(from.keySet());
		names.addAll(to.keySet());
		names.remove("id");
		names.remove("updated");
		names.remove("workflowId");
		names.removeIf(name -> Objects.equals(from.get(name), to.get(name)));
		return names;
	}

	// One item per changed field, with ids (or values) and their readable names.
	public static List<ChangeItemBean> generateChangeItems(GenericValue before, GenericValue after)
	{
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		for (String name : changedFields(before, after))
		{
			Object a = before.get(name), b = after.get(name);
			String field = name.equals("type") ? "issuetype" : name.equals("key") ? "Key" : name;
			items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, field, str(a), describe(name, a), str(b), describe(name, b)));
		}
		return items;
	}

	private static String str(Object value)
	{
		return value == null ? null : value.toString();
	}

	// The readable form: names for constants and users, the value itself otherwise.
	private static String describe(String field, Object value)
	{
		if (value == null)
			return null;
		String id = value.toString();
		ConstantsManager constants = ComponentAccessor.getComponent(ConstantsManager.class);
		Object named = null;
		if (field.equals("status"))
			named = constants.getStatusObject(id) == null ? null : constants.getStatusObject(id).getName();
		else if (field.equals("priority"))
			named = constants.getPriorityObject(id) == null ? null : constants.getPriorityObject(id).getName();
		else if (field.equals("resolution"))
			named = constants.getResolutionObject(id) == null ? null : constants.getResolutionObject(id).getName();
		else if (field.equals("type"))
			named = constants.getIssueTypeObject(id) == null ? null : constants.getIssueTypeObject(id).getName();
		else if (field.equals("assignee") || field.equals("reporter"))
		{
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(id);
			named = user == null ? null : user.getDisplayName();
		}
		return named == null ? id : named.toString();
	}
}
