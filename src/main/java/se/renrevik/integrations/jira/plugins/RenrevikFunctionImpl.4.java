package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.rpc.exception.RemoteException;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.opensymphony.module.propertyset.PropertySet;

import se.renrevik.integrations.jira.plugins.RenrevikIntegration.RenrevikIntegrationConfigKey;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.integrations.jira.plugins.RenrevikVersionSpecificImp.User;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RenrevikFunctionImpl
{

	public RenrevikVersionSpecificImp versionSpecific;
	
	public CustomFieldManager customFieldManager;
	public IssueManager issueManager;
	public ProjectManager projectManager;
	public SearchProvider searchProvider;
	public VersionManager versionManager;
	public PropertiesManager propertiesManager;

	private CustomField renrevikInternalID;
	private CustomField renrevikPerProjectInternalID;
	private CustomField renrevikPersistantPerProjectInternalID;
	private CustomField renrevikChangedFromRenrevik;

	private RenrevikServiceImpl.RenrevikConnection connection;
	
	private String startDateColumn = null;

	private Map<RenrevikIntegrationConfigKey, RenrevikIntegration> m_integrations;

	
	/**
	 * Guards m_TouchedIssues and m_RetainedIssues, which initFullUpdate creates and
	 * deleteOrphanedIssues reads and then sets back to null.
	 */
	private Object m_TouchedIssuesLock = new Object();
	/**
	 * Maps Renrevik host to issue key to the project IDs touched in the current full update. It is
	 * null outside a full update.
	 */
	private Map<String, Map<String, Set<Integer> > > m_TouchedIssues = null;
	/**
	 * Issue keys to keep during the current full update. It is null outside a full update.
	 */
	private Set<String> m_RetainedIssues = null;

	public static class RenrevikPerProjectInternalDataNode
	{
		Integer renrevikID;
	}

	private TreeSet<String> m_UsedColumns = new TreeSet<String>();
	private TreeSet<String> m_UsedVersions = new TreeSet<String>();
	
	class CreateRenrevikColumnRet
	{
		boolean bUpdated = false;
	}

	/**
	 * Sends 100000 messages, keyed "0" to "99999", over the connection before replying.
	 */
	public RenrevikMessage spamConnection(RenrevikMessage message) throws Exception
	{
		for(long i = 0; i < 100000; i++)
		{
			RenrevikMessage testMessage = new RenrevikMessage();
			testMessage.m_Value = "test";
			testMessage.f_SetValue(Long.toString(i), "Testing!!!!!!!!!!");
			connection.sendMessage(testMessage);
		}
		RenrevikMessage ret = new RenrevikMessage("response;spamConnection");
		return ret;
	}

	

	public RenrevikMessage getIntegrationSettings(RenrevikMessage message) throws Exception
	{
		
		PropertySet propertySet = propertiesManager.getPropertySet();
		String key = "se.renrevik.JIRAIntegrationSupportSettings";
		// A missing key or stored null text is returned as an empty string.
		String data = null;
		if(propertySet.exists(key))
			data = propertySet.getText(key);
		if(data == null)
			data = "";
		
		RenrevikMessage ret = new RenrevikMessage("response;getIntegrationSettings");
		RenrevikMessage retValue = ret.f_CreateChild("return");
		retValue.f_SetValue("settings", data);
		retValue.f_SetValue("baseURL", getBaseURL());
		
		return ret;
	}

	public RenrevikMessage setIntegrationSettings(RenrevikMessage message) throws Exception
	{
		PropertySet propertySet = propertiesManager.getPropertySet();
		String key = "se.renrevik.JIRAIntegrationSupportSettings";
		String data = message.f_GetValue("settings");

		// Any existing entry is removed before the new text is written under the same key.
		if(propertySet.exists(key))
			propertySet.remove(key);
		propertySet.setText(key, data);

		RenrevikMessage ret = new RenrevikMessage("response;setIntegrationSettings");
		return ret;
	}

	/**
	 * Starts a full update cycle. This must run before deleteOrphanedIssues, which reads these
	 * sets and clears them at the end.
	 */
	public RenrevikMessage initFullUpdate(RenrevikMessage message) throws Exception
	{
		synchronized(m_TouchedIssuesLock)
		{
			m_TouchedIssues = new TreeMap<String, Map<String, Set<Integer> > >();
			m_RetainedIssues = new TreeSet<String>();
		}
		

		RenrevikMessage ret = new RenrevikMessage("response;initFullUpdate");
		ret.f_SetValue("return", "1");
		return ret;
	}

	public RenrevikMessage createColumns(RenrevikMessage message) throws Exception
	{
		RenrevikMessage ret = new RenrevikMessage("response;createColumns");
		RenrevikMessage columns = message.f_GetChild("columns");
		RenrevikMessage retData = ret.f_CreateChild("return");
		RenrevikMessage retColumns = retData.f_CreateChild("columns");
		RenrevikMessage retChanged = retData.f_CreateChild("changed");

		for(Map.Entry<String, RenrevikMessage> column : columns.m_Children.entrySet())
		{
			String renrevikKey = column.getKey();
			RenrevikMessage columnData = column.getValue();

			CreateRenrevikColumnRet retCreate = new CreateRenrevikColumnRet();
			String id = createRenrevikColumn(renrevikKey, columnData.f_GetValue("name"), columnData.f_GetValue("preferredfield"),
					columnData.f_GetValue("fieldtype"), columnData.f_GetValue("searchtype"), columnData.f_GetValue("renderer"), retCreate, null).getId();

			// If several columns carry isStartDate, the last one in iteration order wins.
			if(columnData.f_HasChild("isStartDate"))
				startDateColumn = id;

			if(retCreate.bUpdated)
			{
				retChanged.f_CreateChild(id);
			}

			retColumns.f_SetValue(renrevikKey, id);
		}
		retData.f_SetValue("renrevikChangedField", renrevikChangedFromRenrevik.getId());

		// Runs once after every column is created or updated, not per column.
		updateFieldCache();

		return ret;
	}

	public RenrevikMessage getCustomFields(RenrevikMessage message) throws RemoteException
	{
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();

		RenrevikMessage ret = new RenrevikMessage("response;getCustomFields");
		RenrevikMessage retVector = ret.f_CreateChild("return");

		int iIndex = 0;
		for(CustomField field : fields)
		{
			// Children are keyed by position, "0", "1" and so on. Unlike
			// getAssignableUsersForProject, no numEntries value is written.
			RenrevikMessage fieldRet = retVector.f_CreateChild(Integer.toString(iIndex));
			fieldRet.f_SetValue("name",  field.getName());
			fieldRet.f_SetValue("id",  field.getId());

			iIndex++;
		}

		return ret;
	}

	/**
	 * Returns true only when the value differs and was set, so callers can skip updateIssue when
	 * nothing changed.
	 */
	private boolean setIssueCustomFieldValue(CustomField field, MutableIssue issue, Object value) throws Exception
	{
		/* issue.getCustomFieldValue doesn't return values that have been set but not stored */
		Object oldValue;
		if(issue.isCreated())
			oldValue = field.getValue(issue);
		else
			oldValue = issue.getCustomFieldValue(field);
		if(!safeEquals(oldValue, value))
		{
			issue.setCustomFieldValue(field, value);
			return true;
		}
		return false;
	}

	/**
	 * Never returns null. Unparsable data or data for another key gives fresh data for this
	 * issue's key.
	 */
	public RenrevikInternalData getIssueInternalData(Issue issue)
	{
 		Object InternalData = issue.getCustomFieldValue(renrevikInternalID);
		if (InternalData != null && InternalData instanceof String)
		{
			try
			{
				RenrevikInternalData ret = RenrevikInternalData.parse((String)InternalData);
				if(safeEquals(ret.taskID, issue.getKey()) || safeEquals(ret.taskID, "uncreated"))
				{
					return ret;
				}
				else
				{
					/* Internal data was stored with this issue but the TaskID is invalid, it probably means the issue has been renamed */
					RenrevikInternalData newRet = new RenrevikInternalData(issue.getKey());
					// Only extraAssign is carried over from data stored under a different task ID.
					newRet.extraAssign = ret.extraAssign;
					return newRet;
				}
			}
			catch(Throwable e)
			{
				
			}
		}

		return new RenrevikInternalData(issue.getKey());
	}

	/**
	 * Rewrites the task ID in both internal data fields only where it equals oldIssueKey. The
	 * mutable issue is looked up once, by the new key, and then saved once without dispatching an
	 * event. All failures are swallowed.
	 */
	public void renameIssueInternalData(Issue issue, String oldIssueKey, String newIssueKey)
	{
		boolean bChanged = false;
		MutableIssue mutableIssue = null; // be lazy
 		Object InternalData = issue.getCustomFieldValue(renrevikInternalID);
		if (InternalData != null && InternalData instanceof String)
		{
			try
			{
				RenrevikInternalData ret = RenrevikInternalData.parse((String)InternalData);
				if(safeEquals(ret.taskID, oldIssueKey))
				{
					if(mutableIssue == null)
						mutableIssue = issueManager.getIssueObject(newIssueKey);
					if(mutableIssue != null)
					{
						ret.taskID = newIssueKey;
						bChanged = true;
						setIssueInternalData(mutableIssue, ret);
					}
				}
			}
			catch(Throwable e)
			{
				
			}
		}

 		Object InternalData1 = issue.getCustomFieldValue(renrevikPerProjectInternalID);
		if (InternalData1 != null && InternalData1 instanceof String)
		{
			try
			{
				RenrevikPerProjectInternalData ret = RenrevikPerProjectInternalData.parse((String)InternalData1);
				if(safeEquals(ret.taskID, oldIssueKey))
				{
					if(mutableIssue == null)
						mutableIssue = issueManager.getIssueObject(newIssueKey);
					if(mutableIssue != null)
					{
						ret.taskID = newIssueKey;
						bChanged = true;
						setIssuePerProjectInternalData(mutableIssue, ret);
					}
				}
			}
			catch(Throwable e)
			{
				
			}
		}

		if(bChanged)
		{
			User user = null;
			try
			{
				issueManager.updateIssue(safeGet(user), mutableIssue, EventDispatchOption.DO_NOT_DISPATCH, false);
			}
			catch(Throwable e)
			{
				
			}
		}
	}

	public boolean setIssueInternalData(MutableIssue issue, RenrevikInternalData internalData) throws Exception
	{
		return setIssueCustomFieldValue(renrevikInternalID, issue, internalData.toString());
	}


	public RenrevikPerProjectInternalData getIssuePerProjectInternalData(Issue issue)
	{
 		Object InternalData = issue.getCustomFieldValue(renrevikPerProjectInternalID);
		if (InternalData != null && InternalData instanceof String)
		{
			try
			{
				RenrevikPerProjectInternalData ret = RenrevikPerProjectInternalData.parse((String)InternalData);
				
				// Unlike getIssueInternalData, data stored under another key is dropped entirely
				// rather than partly kept.
				if(safeEquals(ret.taskID, issue.getKey()) || safeEquals(ret.taskID, "uncreated"))
				{
					return ret;
				}
			}
			catch(Throwable e)
			{
				
			}
		}

		return new RenrevikPerProjectInternalData(issue.getKey());
	}


	/**
	 * No task ID check is made here. The fallback uses an empty key.
	 */
	public RenrevikPerProjectInternalData getIssuePersistantPerProjectInternalData(Issue issue)
	{
 		Object InternalData = issue.getCustomFieldValue(renrevikPersistantPerProjectInternalID);
		if (InternalData != null && InternalData instanceof String)
		{
			try
			{
				RenrevikPerProjectInternalData ret = RenrevikPerProjectInternalData.parse((String)InternalData);
				
				return ret;
			}
			catch(Throwable e)
			{
				
			}
		}

		return new RenrevikPerProjectInternalData("");
	}
	

	public boolean hasIssuePerProjectInternalData(Issue issue, String hansofthost)
	{
		RenrevikPerProjectInternalData data = getIssuePerProjectInternalData(issue);
		Map<Integer, RenrevikPerProjectInternalDataNode> hostData = data.getHostData(hansofthost, false);
		if(hostData != null)
			return true;
		return false;
	}
	
	public boolean setIssuePerProjectInternalData(MutableIssue issue, RenrevikPerProjectInternalData internalData) throws Exception
	{
		return setIssueCustomFieldValue(renrevikPerProjectInternalID, issue, internalData.toString());
	}

	public boolean setIssuePersistantPerProjectInternalData(MutableIssue issue, RenrevikPerProjectInternalData internalData) throws Exception
	{
		return setIssueCustomFieldValue(renrevikPersistantPerProjectInternalID, issue, internalData.toString());
	}

	public boolean bDeletingOrphanedIssues = false;
	public int deleteOrphanedIssuesSleepAmount = 0;

	/**
	 * If the attachment directory path is a regular file, it is renamed with a ".could_not_delete"
	 * suffix before the issue is deleted. The result of renameTo is ignored.
	 */
	private void renameIssueAttachmentDirFile(Issue _issue) throws Exception
	{
		File attachmentDir = versionSpecific.getAttachmentDirectory(_issue);
		if(attachmentDir.exists() && attachmentDir.isFile())
		{
			File targetFile = new File(attachmentDir.getAbsolutePath().toString() + ".could_not_delete");
			attachmentDir.renameTo(targetFile);
		}
	}

	public RenrevikMessage deleteOrphanedIssues(RenrevikMessage message) throws Exception 
	{
		// Reset in the finally block, so it is false again after any exception.
		bDeletingOrphanedIssues = true;
		try
		{
			List<CustomField> fields = customFieldManager.getCustomFieldObjects();
			
			boolean bChanged = false;
			for(CustomField field : fields )
			{
				String id = field.getId();
				// Columns registered as used are kept. Others lose their drop list mapping, and
				// the custom field is removed only if it also has a column mapping.
				if(m_UsedColumns.contains(id))
					continue;
	
				if(getDropListMappingJira(id) != null)
				{
					removeDropListMappingJira(id);
				}
				if(getColumnMappingJira(id) != null)
				{
					removeColumnMappingJira(id);
					customFieldManager.removeCustomField(field);
					bChanged = true;
				}
			}
	
			if(bChanged)
				updateFieldCache();
			
			Collection<Version> versions = versionManager.getAllVersions();
			for(Version version : versions)
	        {
				String description = version.getDescription();
	        	// Only versions whose description starts with RenrevikSprint or RenrevikRelease and
	        	// is not in m_UsedVersions are deleted.
	        	if(description != null && (description.startsWith("RenrevikSprint") || description.startsWith("RenrevikRelease")))
	        	{
		        	if(!m_UsedVersions.contains(version.getDescription()))
		        	{
				        versionManager.deleteVersion(version);
		        	}
	        	}
	        }
	
			
			RenrevikMessage ret = new RenrevikMessage("response;deleteOrphanedIssues");
			User user = getIntegrationUser();
	
	    	String searchString = "cf[" + renrevikPerProjectInternalID.getIdAsLong() + "] is not empty or cf[" + renrevikPerProjectInternalID.getIdAsLong() + "] ~ \"0\"";
	    	// get those issues 
	
	    	JqlQueryParser jql = new DefaultJqlQueryParser();
			
	    	TreeSet<String> excludehosts = new TreeSet<String>();
	    	RenrevikMessage skipServers = message.f_GetChild("skipRenrevikServers");
	    	// Expects entries "0" to numEntries-1. A missing or non-numeric count throws
	    	// NumberFormatException.
	    	int nExcludeHosts = Integer.parseInt(skipServers.f_GetValue("numEntries"));
	    	for(int i = 0; i < nExcludeHosts; i++)
	    	{
	    		excludehosts.add(skipServers.f_GetValue(Integer.toString(i)));
	    	}
	
	    	Query q = jql.parseQuery(searchString);
			// The unlimited filter loads every matching issue in one result list.
			SearchResults sr = searchProvider.search(q, safeGet(user), PagerFilter.getUnlimitedFilter());
			
			List<Issue> issues = sr.getIssues();
			if(deleteOrphanedIssuesSleepAmount != 0)
				Thread.sleep(deleteOrphanedIssuesSleepAmount);
			// The lock is held for the whole loop, so the touched and retained sets cannot be
			// replaced mid-pass.
			synchronized(m_TouchedIssuesLock)
			{
			
				for(Issue imutableIssue : issues)
				{
					String issueID = imutableIssue.getKey();
					MutableIssue issue = issueManager.getIssueObject(imutableIssue.getId());
					if(issue != null)
					{
						{
							boolean bChanged1 = false;
							RenrevikPerProjectInternalData internalData = getIssuePerProjectInternalData(issue);
							RenrevikPerProjectInternalData newInternalData = new RenrevikPerProjectInternalData(issue.getKey());
							
							for(Map.Entry<String, Map<Integer, RenrevikPerProjectInternalDataNode> > hostData : internalData.hostData.entrySet())
							{
								String hostString = hostData.getKey();
								
								Map<String, Set<Integer> > touchedHost = m_TouchedIssues.get(hostString);
								Set<Integer> touchedIssue = null;
								if(touchedHost != null)
									touchedIssue = touchedHost.get(issueID);
								// Excluded hosts keep all of their project data unchanged.
								boolean bHasExclude = excludehosts.contains(hostString);
								if(bHasExclude)
								{
									newInternalData.hostData.put(hostString, hostData.getValue());
								}
								else
								{	
									Map<Integer, RenrevikPerProjectInternalDataNode> newHostData = new TreeMap<Integer, RenrevikPerProjectInternalDataNode>();
									for(Map.Entry<Integer, RenrevikPerProjectInternalDataNode> projectData : hostData.getValue().entrySet())
									{
										// A project entry survives only if it was touched in this
										// full update. Any dropped entry marks the issue as
										// changed.
										if(touchedIssue == null || !touchedIssue.contains(projectData.getKey()))
										{
											bChanged1 = true;
										}
										else
										{
											newHostData.put(projectData.getKey(), projectData.getValue());
										}
									}
									// A host left with no projects is removed from the data.
									if(!newHostData.isEmpty())
										newInternalData.hostData.put(hostString, newHostData);
									else
										bChanged1 = true;
								}
							}
							if(bChanged1)
							{
								setIssuePerProjectInternalData(issue, newInternalData);
								issueManager.updateIssue(safeGet(user), issue, EventDispatchOption.ISSUE_UPDATED, false);
							}
							// The issue is deleted when no host data remains or it was not
							// retained, but never if it was created in Jira. The short-circuit
							// means m_RetainedIssues is read only when host data remains.
							if(newInternalData.hostData.isEmpty() || !m_RetainedIssues.contains(issueID))
							{
								RenrevikInternalData InternalData = getIssueInternalData(issue);
								if(!InternalData.createdInJira)
								{
									// The attachment file cache is cleared and any file at the
									// attachment path is moved aside before each deletion.
									clearAttachmentFileCache();
									renameIssueAttachmentDirFile(issue);
									versionSpecific.deleteIssue(user, issue, EventDispatchOption.ISSUE_DELETED, false);
								}
								
							}
							
						}
					}
				}
				// This ends the full update cycle. A new initFullUpdate is needed before the next
				// pass.
				m_TouchedIssues = null;
				m_RetainedIssues = null;
				return ret;
			}
		}
		finally
		{
			bDeletingOrphanedIssues = false;
		}
	}

	public RenrevikMessage setRenrevikServer(RenrevikMessage message) throws Exception
	{
		User user = getIntegrationUser();

		RenrevikMessage configuration = message.f_GetChild("configuration");
		String host = configuration.f_GetValue("host");
		String port = configuration.f_GetValue("port");
		String filterID = configuration.f_GetValue("filterid");
		String projectID = configuration.f_GetValue("projectid");
		String databaseGUID = configuration.f_GetValue("databaseguid");
		String jps = configuration.f_GetValue("jiraprojects");
		String maxIssues = configuration.f_GetValue("maxissues");
		String minIssues = configuration.f_GetValue("minissues");
		String fullRenrevikHost = configuration.f_GetValue("fullhansofthost");

		
		// Keys are separated by semicolons, so "ABC;DEF" gives ["ABC", "DEF"].
		String[] jiraprojects = jps.split(";");

		RenrevikIntegrationConfigKey integrationKey = new RenrevikIntegrationConfigKey(host, port, databaseGUID, projectID);
		// maxissues and minissues must be integers, or NumberFormatException is thrown.
		RenrevikIntegration newIntegration = new RenrevikIntegration(this, integrationKey, fullRenrevikHost, jiraprojects, filterID, user, Integer.parseInt(maxIssues), Integer.parseInt(minIssues));
		
		// An existing integration with the same host, port, database GUID and project ID is
		// replaced.
		m_integrations.put(integrationKey, newIntegration);

		RenrevikMessage ret = new RenrevikMessage("response;setRenrevikServer");
		return ret;
	}

	public RenrevikMessage startConfigDetector(RenrevikMessage message) throws Exception
	{
		if(connection != null)
			connection.startConfigDetector();

		RenrevikMessage ret = new RenrevikMessage("response;startConfigDetector");
		return ret;
	}

	public RenrevikMessage getAssignableUsersForProject(RenrevikMessage message) throws Exception
	{
		RenrevikMessage ret = new RenrevikMessage("response;getAssignableUsersForProject");
		RenrevikMessage retVector = ret.f_CreateChild("return");

		Project project = projectManager.getProjectObjByKey(message.f_GetValue("projectKey"));

		Collection<User> assignableUsers = versionSpecific.getAssignableUsers(project);
		int iUser = 0;
		
		if(assignableUsers != null)
		{
			for(User user : assignableUsers)
			{
				RenrevikMessage outUser = retVector.f_CreateChild(Integer.toString(iUser));
				outUser.f_SetValue("email", versionSpecific.getUserEmail(user));
				outUser.f_SetValue("name", safeGet(user).getName());
				outUser.f_SetValue("fullname", versionSpecific.getUserFullName(user));
				iUser++;
			}
		}

		// numEntries is always written. It is "0" when the user collection is null or empty.
		retVector.f_SetValue("numEntries", Integer.toString(iUser));
		return ret;
	}

	
}
