package se.renrevik.integrations.jira.plugins;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemoteException;
import com.atlassian.jira.util.ImportUtils;
import com.opensymphony.module.propertyset.PropertySet;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenrevikFunctionImpl
{
	private Logger logger = LoggerFactory.getLogger(RenrevikFunctionImpl.class);

	public RenrevikVersionSpecificImp versionSpecific = null;
	public CustomFieldManager customFieldManager = null;
	public FieldLayoutManager fieldLayoutManager = null;
	public IssueIndexManager issueIndexManager = null;
	public DefaultIndexManager defaultIndexManager = null;
	public IssueManager issueManager = null;
	public PropertiesManager propertiesManager = null;
	public FieldConfigSchemeManager fieldConfigSchemeManager = null;
	public JiraContextTreeManager jiraContextTreeManager = null;
	
	private RenrevikVersionSpecificImp.LocalUserManager userManager;
	private List<GenericValue> issueTypes;
	private List<JiraContextNode> contexts;
	private RenrevikServiceImpl.RenrevikConnection connection;
	private Map<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> m_integrations;

	/**
	 * Per-thread set of issue keys, kept sorted and free of duplicates. It is handed over with the
	 * next issue event raised on the same thread.
	 */
	public final ThreadLocal<Set<String>> forceUpdateIssueEvents = new ThreadLocal<Set<String>>()
	{
		@Override protected Set<String> initialValue()
		{
			return new TreeSet<String>();
		}
	};

	private String renrevikUsersGroup;

	/**
	 * Returns null when the credentials are rejected. Each ";"-separated group name is trimmed and
	 * created if missing. The user must exist and belong to "renrevik-plugin-users". The exception
	 * messages are localization keys.
	 */
	public RenrevikVersionSpecificImp.User login(String username, String password, String group) throws RemoteException, RemoteAuthenticationException
	{
		if (versionSpecific.login(username, password))
		{
			this.renrevikUsersGroup = group;
			String[] groups = this.renrevikUsersGroup.split(";");

			if (groups != null)
			{
				for (String groupName : groups)
				{
					groupName = groupName.trim();
					if (this.userManager.getGroup(groupName) == null)
					{
						this.userManager.createGroup(groupName);
					}
				}
			}

			RenrevikVersionSpecificImp.Group pluginGroup = userManager.getGroup("renrevik-plugin-users");
			RenrevikVersionSpecificImp.User user = userManager.getUser(username);
			if (user == null)
				throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/CouldNotFindLoggedInUser");

			if (pluginGroup != null)
			{
				if (!versionSpecific.groupContainsUser(pluginGroup, user))
					throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/UserNotMemberPlugin");
			}
			else
				throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/CouldNotCreatePluginGroup");

			return user;
		}
		return null;
	}

	@EventListener
	public void onUserEvent(UserEvent userEvent)
	{
		int eventTypeId = userEvent.getEventType();
		switch (eventTypeId)
		{
			default:
			break;
		}
	}

	@EventListener
	public void onIssueEvent(IssueEvent issueEvent)
	{
		Thread currentThread = Thread.currentThread();
		if (connection != null)
		{
			try
			{
				// Hand the set gathered on this thread over to the queued event and start a fresh
				// one. The next event on the same thread then begins empty, and the queued event
				// alone holds the old set.
				Set<String> tmp2 = forceUpdateIssueEvents.get();
				forceUpdateIssueEvents.set(new TreeSet<String>());
				connection.queueEvent(issueEvent, tmp2, currentThread);
			}
			catch (final Throwable e)
			{
				if (connection != null)
				{
					connection.reportError(e, new RenrevikServiceImpl.RenrevikQueuedMessage(0L, new RenrevikServiceImpl.RenrevikMessage("onIssueEvent")));
				}
			}
		}		
	}

	/**
	 * Adds interfaces depth first, including those of superinterfaces. Superclasses are not
	 * walked, and an interface reached by several paths is added more than once.
	 */
	public static void addInterfaces(Class currentClass, List<Class> interfaces) throws Exception
	{
		for (Class inter : currentClass.getInterfaces())
		{
			interfaces.add(inter);
			addInterfaces(inter, interfaces);
		}
	}

	/**
	 * Calls the first method declared on the runtime class with this name, whatever its parameter
	 * types. Inherited methods are not searched.
	 */
	public static Object invokePrivateMethod(Object o, String methodName, Object[] params) throws Exception
	{
		Class currentClass = o.getClass();
		Method[] methods = currentClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methodName.equals(methods[i].getName()))
			{
				methods[i].setAccessible(true);
				return methods[i].invoke(o, params);
			}
		}
		throw new Exception("Method '" + methodName + "' not found");
	}

	public void processPendingIssueEvents(Queue<RenrevikServiceImpl.RenrevikConnection.LocalIssueEvent> queue, boolean localChanges)
	{
		if (!queue.isEmpty())
		{
			Object retValue = null;
			try
			{
				// The index lock is taken through the private getIndexLock method found by
				// reflection. If that call throws, retValue stays null, the events are still
				// processed, and the lock is not released afterwards.
				retValue = invokePrivateMethod(defaultIndexManager, "getIndexLock", new Object[] {});
			}
			catch (Throwable e)
			{
				if (connection != null)
				{
					connection.reportError(e, new RenrevikServiceImpl.RenrevikQueuedMessage(0L, new RenrevikServiceImpl.RenrevikMessage("processPendingIssueEvents")));
				}			
			}
			try
			{
				while (!queue.isEmpty())
				{
					RenrevikServiceImpl.RenrevikConnection.LocalIssueEvent localIssueEvent = queue.remove();
					IssueEvent issueEvent = localIssueEvent.issueEvent;
					try
					{
						// Reload the issue by key so the latest stored state is used instead of
						// the event's snapshot. Fall back to the event's copy if the lookup finds
						// nothing.
						Issue issue = issueManager.getIssueObject(issueEvent.getIssue().getKey()); // Get issue again and again to be sure.
						if (issue == null)
							issue = issueEvent.getIssue(); // Should not happen

						// Update lucene documents
						Long eventTypeId = issueEvent.getEventTypeId();
						boolean isIndexing = ImportUtils.isIndexIssues();
						// Reindex here only while issue indexing is globally off. Turn it on just
						// for this one call and always turn it off again in the finally block.
						// Deleted issues are skipped.
						if (!isIndexing)
						{
							if (!eventTypeId.equals(EventType.ISSUE_DELETED_ID))
							{
								try
								{
									ImportUtils.setIndexIssues(true);
									issueIndexManager.reIndex(issue);
								}
								catch (IndexException Oops)
								{
									logger.info("Failed to reindex issue {}", issue.getKey());
								}
								finally
								{
									ImportUtils.setIndexIssues(false);
								}
							}
						}

						// One message per event collects the notifications from every integration.
						// It is sent only if at least one integration added a child.
						RenrevikServiceImpl.RenrevikMessage notifications = new RenrevikServiceImpl.RenrevikMessage("jiraEvents");
						for (Map.Entry<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> integration : m_integrations.entrySet())
							integration.getValue().sendEvent(localIssueEvent, issue, notifications, localChanges);
						if (!notifications.m_Children.isEmpty())
							sendMessage(notifications);
					}
					catch (final Throwable e)
					{
						// A failure is reported for this event only, and the loop goes on with the
						// next queued event.
						if (this.connection != null) {
							this.connection.reportError(e, new RenrevikServiceImpl.RenrevikQueuedMessage(0L, new RenrevikServiceImpl.RenrevikMessage("processPendingIssueEvents")));
						}
					}
				}
			}
			finally
			{
				try
				{
					// Release only when getIndexLock returned Boolean true, so a lock that was
					// never acquired is never released.
					if (retValue != null && ((Boolean)retValue).equals(true))
						invokePrivateMethod(defaultIndexManager, "releaseIndexLock", new Object[] {});
				}
				catch (Throwable e)
				{
					if (connection != null)
					{
						connection.reportError(e, new RenrevikServiceImpl.RenrevikQueuedMessage(0L, new RenrevikServiceImpl.RenrevikMessage("processPendingIssueEvents")));
					}					
				}
			}
		}
	}

	class DropListItem
	{
		String renrevikID;
		String jiraName;
		
		DropListItem(String _renrevikID, String _jiraName)
		{
			renrevikID = _renrevikID;
			jiraName = _jiraName;
		}
	}
	
	private TreeSet<String> m_UsedColumns = new TreeSet<String>();
	private TreeSet<String> m_UsedVersions = new TreeSet<String>();

	public String getMappingRenrevik(String baseKey, String renrevikKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		// Keys are the base plus "Renrevik." or "JIRA.", e.g.
		// "se.renrevik.JIRAIntegrationColumnRenrevik." followed by the Renrevik key. The result is
		// null when no key is stored.
		String key = baseKey + "Renrevik." + renrevikKey;
		String data = null;
		if (propertySet.exists(key))
			data = propertySet.getString(key);
		return data;
	}

	public String getMappingJira(String baseKey, String jiraKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = baseKey + "JIRA." + jiraKey;
		String data = null;

		if (propertySet.exists(key))
			data = propertySet.getString(key);
		return data;
	}
	
	/**
	 * Removes the Jira entry and the reverse Renrevik entry it points to.
	 */
	public void removeMappingJira(String baseKey, String jiraKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = baseKey + "JIRA." + jiraKey;

		if (propertySet.exists(key))
		{
			String data = propertySet.getString(key);
			if (data != null)
			{
				String renrevikKey = baseKey + "Renrevik." + data;
				if (propertySet.exists(renrevikKey))
					propertySet.remove(renrevikKey);
			}
			propertySet.remove(key);
		}
	}

	public void removeMappingRenrevik(String baseKey, String renrevikKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = baseKey + "Renrevik." + renrevikKey;
		if (propertySet.exists(key))
		{
			String data = propertySet.getString(key);
			if (data != null)
			{
				String jiraKey = baseKey + "JIRA." + data;
				if (propertySet.exists(jiraKey))
					propertySet.remove(jiraKey);
			}
			propertySet.remove(key);
		}
	}

	/**
	 * The pair is stored in both directions. The old entries of either key are not removed, so
	 * callers remove an existing mapping first.
	 */
	public void setMapping(String baseKey, String renrevikKey, String jiraKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = baseKey + "Renrevik." + renrevikKey;
		String keyReverse = baseKey + "JIRA." + jiraKey;
		propertySet.setString(key, jiraKey);
		propertySet.setString(keyReverse, renrevikKey);
	}

	public String getColumnMappingRenrevik(String renrevikKey)
		throws Exception
	{
		return getMappingRenrevik("se.renrevik.JIRAIntegrationColumn", renrevikKey);
	}

	public String getColumnMappingJira(String jiraKey)
		throws Exception
	{
		return getMappingJira("se.renrevik.JIRAIntegrationColumn", jiraKey);
	}

	public void removeColumnMappingJira(String jiraKey) throws Exception
	{
		removeMappingJira("se.renrevik.JIRAIntegrationColumn", jiraKey);
	}

	public void removeColumnMappingRenrevik(String renrevikKey) throws Exception
	{
		removeMappingRenrevik("se.renrevik.JIRAIntegrationColumn", renrevikKey);
	}

	public void setColumnMapping(String renrevikKey, String customColumnID) throws Exception
	{
		setMapping("se.renrevik.JIRAIntegrationColumn", renrevikKey, customColumnID);
	}

	/**
	 * Chunked values are rebuilt by appending key.1, key.2 and so on, up to the first missing
	 * index.
	 */
	public String getDropListMappingJira(String jiraKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = "se.renrevik.JIRAIntegrationDropListJIRA." + jiraKey;
		String data = null;
		
		if (propertySet.exists(key))
		{
			data = propertySet.getString(key);
			Integer iKeyExtra = 1;
			String checkKey = key + "." + iKeyExtra.toString();
			while (propertySet.exists(checkKey))
			{
				data += propertySet.getString(checkKey);
				iKeyExtra++;
				checkKey = key + "." + iKeyExtra.toString();
			}
		}
		return data;
	}

	public void removeDropListMappingJira(String jiraKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = "se.renrevik.JIRAIntegrationDropListJIRA." + jiraKey;
		if (propertySet.exists(key))
		{
			propertySet.remove(key);
			Integer iKeyExtra = 1;
			String checkKey = key + "." + iKeyExtra.toString();
			while (propertySet.exists(checkKey))
			{
				propertySet.remove(checkKey);
				iKeyExtra++;
				checkKey = key + "." + iKeyExtra.toString();
			}
		}
	}

	/**
	 * size must be positive. For a 600-character text and size 255, capacity is (600+254)/255 = 3.
	 * An empty text gives an empty list.
	 */
	public static List<String> splitEqually(String text, int size) {
	    // Give the list the right capacity to start with.
	    List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

	    for (int start = 0; start < text.length(); start += size) {
	        ret.add(text.substring(start, Math.min(text.length(), start + size)));
	    }
	    return ret;
	}

	/**
	 * The value is written only when it is new or differs from the stored value. Old chunks are
	 * removed first so stale trailing chunks are not appended on read.
	 */
	public void setDropListMapping(String jiraKey, String dropListMappings) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();

		String key = "se.renrevik.JIRAIntegrationDropListJIRA." + jiraKey;
		
		if (!propertySet.exists(key) || !safeEquals(getDropListMappingJira(jiraKey), dropListMappings))
		{
			removeDropListMappingJira(jiraKey);
			
			// Values longer than 255 characters are split. A 600-character value is stored as key
			// (0..254), key.1 (255..509) and key.2 (510..599).
			if (dropListMappings.length() > 255)
			{
				List<String> strings = splitEqually(dropListMappings, 255);
				Integer iKeyExtra = 0;
				for (String string : strings)
				{
					if (iKeyExtra == 0)
					{
						propertySet.setString(key, string);
					}
					else
					{
						propertySet.setString(key + "." + iKeyExtra.toString(), string);
					}
					iKeyExtra++;
				}
			}
			else
				propertySet.setString(key, dropListMappings);
		}
	}

	/**
	 * Out-parameter that is set to true when a field was created or recreated.
	 */
	class CreateRenrevikColumnRet
	{
		boolean bUpdated = false;
	}

	CustomField getRenrevikColumn(String renrevikKey)
		throws Exception
	{
		return customFieldManager.getCustomFieldObject(getColumnMappingRenrevik(renrevikKey));
	}

	private CustomField createRenrevikColumn(String renrevikKey, String columnName, String preferredFieldID, String fieldType, String searchType, String renderType, CreateRenrevikColumnRet retData, String description)
		throws Exception
	{
		// The field is resolved in this order: the existing Renrevik mapping, then the preferred
		// field ID, then a lookup by name for keys starting with "default". If none of these finds
		// a field, a new one is created.
		CustomField field = null;
		String fieldID = getColumnMappingRenrevik(renrevikKey);
		if ((fieldID == null) && (preferredFieldID != null) && !preferredFieldID.isEmpty())
		{
			// A preferred field already claimed during this run is never reassigned. Otherwise, if
			// it is mapped to another Renrevik key, that old pair is removed and the field is
			// remapped to this key.
			if (!m_UsedColumns.contains(preferredFieldID))
			{
				String renrevikID = getColumnMappingJira(preferredFieldID); // Has mapping
				if (renrevikID != null)
				{
					fieldID = preferredFieldID;
					removeColumnMappingJira(preferredFieldID);
					setColumnMapping(renrevikKey, preferredFieldID);
				}
			}
		}				
		if (fieldID != null)
		{
			field = customFieldManager.getCustomFieldObject(fieldID);
			// The mapping points at a field that no longer exists. Drop both directions so a new
			// field is created and mapped below.
			if (field == null)
				removeColumnMappingJira(fieldID);
		}
		else if (renrevikKey.startsWith("default"))
		{
			field = customFieldManager.getCustomFieldObjectByName(columnName);
			if (field != null)
			{
				setColumnMapping(renrevikKey, field.getId());
				fieldID = field.getId();
			}
		}
				
		String fullFieldType = fieldType;
		// Bare type names get the system custom field type prefix, e.g. "textfield" becomes
		// "com.atlassian.jira.plugin.system.customfieldtypes:textfield".
		if (!fieldType.contains(":"))
			fullFieldType = "com.atlassian.jira.plugin.system.customfieldtypes:" + fieldType;
		String fullSearchType = searchType;
		if (!searchType.contains(":"))
			fullSearchType = "com.atlassian.jira.plugin.system.customfieldtypes:" + searchType;

		if (field == null)
		{
			RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customFieldManager.getCustomFieldType(fullFieldType));
			CustomFieldSearcher Searcher = customFieldManager.getCustomFieldSearcher(versionSpecific.getFullSearchType(fullSearchType));
			if (description == null)
				description = "";
			field = customFieldManager.createCustomField(columnName, description, safeGet(customFieldType), Searcher, this.contexts, this.issueTypes);
			if (retData != null)
				retData.bUpdated = true;
			setColumnMapping(renrevikKey, field.getId());
		}
		else
		{
			RenrevikVersionSpecificImp.CustomFieldType wantedCustomFieldType = versionSpecific.getWrapped(customFieldManager.getCustomFieldType(fullFieldType));
			CustomFieldSearcher wantedSearcher = customFieldManager.getCustomFieldSearcher(versionSpecific.getFullSearchType(fullSearchType));
			RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(field.getCustomFieldType());
			CustomFieldSearcher searcher = field.getCustomFieldSearcher();

			// Field type and searcher are compared by class name. When either differs, the field
			// is removed and recreated further down, so its existing values are not kept.
			if ((((Object) safeGet(wantedCustomFieldType)).getClass().getName().equals(((Object) safeGet(customFieldType)).getClass().getName()))
				&& (wantedSearcher.getClass().getName().equals(searcher.getClass().getName())))
			{
				List<FieldConfigScheme> configSchemes = field.getConfigurationSchemes();
				for (FieldConfigScheme scheme : configSchemes)
				{
					// Remove additional, non-global configurations
					if (!scheme.isGlobal())
					{
						fieldConfigSchemeManager.removeFieldConfigScheme(scheme.getId());
						versionSpecific.refreshFields();
					}
				}
				// Reload after removing schemes, then make sure at least the default global scheme
				// exists.
				field = customFieldManager.getCustomFieldObject(fieldID);
				configSchemes = field.getConfigurationSchemes();
				if (configSchemes.isEmpty())
				{
					List<JiraContextNode> issueContextNodes = CustomFieldUtils.buildJiraIssueContexts(true, null, null, jiraContextTreeManager);
					fieldConfigSchemeManager.createDefaultScheme(field, issueContextNodes);
					versionSpecific.refreshFields();
					field = customFieldManager.getCustomFieldObject(fieldID);
				}
				boolean bChangedField = false;
				// A null description leaves the existing one unchanged. New fields get an empty
				// description instead.
				if ((description != null) && !safeEquals(field.getDescription(), description))
				{
					field.setDescription(description);
					bChangedField = true;
				}
				if (!field.getNameKey().equals(columnName))
				{
					field.setName(columnName);
					bChangedField = true;
				}
				if (bChangedField)
					field.store();
			}
			else
			{
				customFieldManager.removeCustomField(field);
				removeColumnMappingJira(fieldID);
				if (description == null)
					description = "";
				field = customFieldManager.createCustomField(columnName, description, safeGet(wantedCustomFieldType), wantedSearcher, this.contexts, this.issueTypes);
				setColumnMapping(renrevikKey, field.getId());
				if (retData != null)
					retData.bUpdated = true;
			}
		}

		// An empty render type leaves the field layouts untouched.
		if (!renderType.isEmpty())
		{
			List<EditableFieldLayout> layouts = this.fieldLayoutManager.getEditableFieldLayouts();
			boolean bShouldRefresh = false;

			for (EditableFieldLayout layout : layouts)
			{
				FieldLayoutItem fli = this.fieldLayoutManager.getFieldLayout().getFieldLayoutItem(field.getId());

				String oldRendererType = fli.getRendererType();
				if (!safeEquals(oldRendererType, renderType))
				{
					layout.setRendererType(fli, renderType);
					this.fieldLayoutManager.storeEditableFieldLayout(layout);
					bShouldRefresh = true;
				}
			}
			if (bShouldRefresh)
			{
				versionSpecific.refreshFields();
			}
		}
		
		// Record the field so the preferred-ID takeover above never gives it to a second Renrevik
		// key.
		m_UsedColumns.add(field.getId());

		return field;
	}

	/**
	 * Records the key of each affected issue for a later reindex. The cast requires the field type
	 * to be a MultipleSettableCustomFieldType.
	 */
	private void removeValuesFromIssues(CustomField oldField, FieldConfig fieldConfig, Option option, Set<String> issuesToReindex)
	{
		Collection<Issue> issues = getAffectedIssues(oldField, fieldConfig, option);
		for (Iterator iterator = issues.iterator(); iterator.hasNext();)
		{
			Issue issue = (Issue)iterator.next();
			issuesToReindex.add(issue.getKey());
			MultipleSettableCustomFieldType customFieldType = (MultipleSettableCustomFieldType)oldField.getCustomFieldType();
			customFieldType.removeValue(oldField, issue, option);
		}
	}

}
