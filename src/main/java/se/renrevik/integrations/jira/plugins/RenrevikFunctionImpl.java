package se.renrevik.integrations.jira.plugins;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.project.version.VersionStore;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.seraph.auth.AuthenticationContext;
import com.pyxis.greenhopper.GreenHopper;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenrevikFunctionImpl
{
	private Logger logger = LoggerFactory.getLogger(RenrevikFunctionImpl.class);
	
	public RenrevikVersionSpecificImp versionSpecific;
	public CustomFieldManager customFieldManager;
	public FieldLayoutManager fieldLayoutManager;
	public IssueIndexManager issueIndexManager;
	public DefaultIndexManager defaultIndexManager;
	public OptionsManager optionsManager;
	public IssueManager issueManager;
	public ProjectManager projectManager;
	public ProjectComponentManager projectComponentManager;
	public SearchProvider searchProvider;
	public ConstantsManager constantsManager;
	public IssueTypeSchemeManager issueTypeSchemeManager;
	public WorkflowManager workflowManager;
	public VersionManager versionManager;
	public ApplicationProperties applicationProperties;
	public IssueFactory issueFactory;
	public CommentManager commentManager;
	public PropertiesManager propertiesManager;
	public SubTaskManager subTaskManager;
	public IssueLinkManager issueLinkManager;
	public JiraAuthenticationContext jiraAuthenticationContext;
	public TranslationManager translationManager;
	public FieldConfigSchemeManager fieldConfigSchemeManager;
	public JiraContextTreeManager jiraContextTreeManager;
	public ChangeHistoryManager changeHistoryManager;
	public AttachmentManager attachmentManager;
	public PermissionManager permissionManager;
	public GreenHopper greenHopper;
	public VersionStore versionStore;
	public SearchRequestManager searchRequestManager;
	@SuppressWarnings("deprecation")
	public AuthenticationContext authenticationContext;
	public PermissionSchemeManager permissionSchemeManager;
	
	private RenrevikVersionSpecificImp.LocalUserManager userManager;
	
	@SuppressWarnings("deprecation")
	public RenrevikFunctionImpl(RenrevikVersionSpecificImp versionSpecific, CustomFieldManager customFieldManager,
			FieldLayoutManager fieldLayoutManager, IssueIndexManager issueIndexManager,
			DefaultIndexManager defaultIndexManager, UserManager jiraUserManager,
			OptionsManager optionsManager, IssueManager issueManager, ProjectManager projectManager,
			ProjectComponentManager projectComponentManager, SearchProvider searchProvider,
			ConstantsManager constantsManager, IssueTypeSchemeManager issueTypeSchemeManager,
			WorkflowManager workflowManager, VersionManager versionManager, ApplicationProperties applicationProperties,
			BuildUtilsInfo buildUtilsInfo, IssueFactory issueFactory, CommentManager commentManager,
			PropertiesManager propertiesManager,
			SubTaskManager subTaskManager,
			IssueLinkManager issueLinkManager,
			JiraAuthenticationContext jiraAuthenticationContext,
			TranslationManager translationManager,
			FieldConfigSchemeManager fieldConfigSchemeManager,
			JiraContextTreeManager jiraContextTreeManager,
			ChangeHistoryManager changeHistoryManager,
			PermissionManager permissionManager,
			LoginService loginService,
			AttachmentManager attachmentManager,
			GreenHopper greenHopper,
			VersionStore versionStore,
			SearchRequestManager searchRequestManager,
			AuthenticationContext authenticationContext,
			PermissionSchemeManager permissionSchemeManager) throws Exception
	{
		this.versionSpecific = versionSpecific;
		this.customFieldManager = customFieldManager;
		this.fieldLayoutManager = fieldLayoutManager;
		this.issueIndexManager = issueIndexManager;
		this.defaultIndexManager = defaultIndexManager;
		this.optionsManager = optionsManager;
		this.issueManager = issueManager;
		this.projectManager = projectManager;
		this.projectComponentManager = projectComponentManager;
		this.searchProvider = searchProvider;
		this.constantsManager = constantsManager;
		this.issueTypeSchemeManager = issueTypeSchemeManager;
		this.workflowManager = workflowManager;
		this.versionManager  = versionManager;
		this.applicationProperties = applicationProperties;
		this.issueFactory  = issueFactory;
		this.commentManager  = commentManager;
		this.propertiesManager  = propertiesManager;
		this.subTaskManager  = subTaskManager;
		this.issueLinkManager = issueLinkManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.translationManager = translationManager;
		this.fieldConfigSchemeManager = fieldConfigSchemeManager;
		this.jiraContextTreeManager = jiraContextTreeManager;
		this.changeHistoryManager = changeHistoryManager;
		this.attachmentManager = attachmentManager;
		this.permissionManager = permissionManager;
		this.greenHopper = greenHopper;
		this.versionStore = versionStore;
		this.searchRequestManager = searchRequestManager;
		this.authenticationContext = authenticationContext;
		this.permissionSchemeManager = permissionSchemeManager;
		userManager = versionSpecific.userManager;
		issueTypes = CustomFieldUtils.buildIssueTypes(constantsManager, new String[]{"-1"});
		contexts = CustomFieldUtils.buildJiraIssueContexts(true, null, new Long[0], new JiraContextTreeManager(projectManager, constantsManager));
		String[] Version = buildUtilsInfo.getVersion().split("\\.");
		// Version strings are compared as text, part by part. Only releases at or below major "4"
		// that are not 4.4 or later get the old select handling, e.g. "4.3.1" gives false, while
		// "4.4.0" and "5.0" give true.
		if (Version[0].compareTo("4") <= 0 && !(Version[0].compareTo("4") == 0 && Version[1].compareTo("4") >= 0))
			bNewSelectHandling = false;
		else
			bNewSelectHandling = true;
		// Initialize dynamic fields of RenrevikVersionSpecificImp
		versionSpecific.refreshFields();
		// Called before the Renrevik columns are created or looked up below. It is called again at
		// the end, after the old fields may have been removed.
		updateFieldCache();
		// Renrevik needs a place to store its data, lets find it!
		renrevikInternalID = createRenrevikColumn("defaultInternal2", "Renrevik internal", null, "se.renrevik.integrations.jira.plugins.support:hansoftreadonlytextarea", "textsearcher", "", null, "DO NOT DELETE. Used by Renrevik JIRA integration.");
		renrevikPerProjectInternalID = createRenrevikColumn("defaultInternalPerProject2", "Renrevik per project internal", null, "se.renrevik.integrations.jira.plugins.support:hansoftreadonlytextarea", "textsearcher", "", null, "DO NOT DELETE. Used by Renrevik JIRA integration.");
		renrevikPersistantPerProjectInternalID = createRenrevikColumn("defaultInternalPersistantPerProject2", "Renrevik persistant per project internal", null, "se.renrevik.integrations.jira.plugins.support:hansoftreadonlytextarea", "textsearcher", "", null, "DO NOT DELETE. Used by Renrevik JIRA integration.");
		renrevikChangedFromRenrevik = createRenrevikColumn("defaultChangedFromRenrevik", "Renrevik change sequence", null, "se.renrevik.integrations.jira.plugins.support:hansoftreadonlytextarea", "textsearcher", "", null, "DO NOT DELETE. Used by Renrevik JIRA integration.");
		// This must follow the creation of the change sequence field, since versionSpecific is
		// handed that field here.
		versionSpecific.changeInRenrevikField = renrevikChangedFromRenrevik;
		CustomField oldRenrevikInternalID = getRenrevikColumn("defaultInternal");
		CustomField oldRenrevikPerProjectInternalID = getRenrevikColumn("defaultInternalPerProject");
		CustomField oldRenrevikPersistantPerProjectInternalID = getRenrevikColumn("defaultInternalPersistantPerProject");
		if (oldRenrevikInternalID != null)
		{
			// The data has to be copied before the old field is removed below, or the stored
			// Renrevik values on existing issues are lost.
			transferCustomfieldData(oldRenrevikInternalID, renrevikInternalID);
			// We have upgraded from an old version, we'll kill the old field
			customFieldManager.removeCustomField(oldRenrevikInternalID);
			removeColumnMappingJira(oldRenrevikInternalID.getId());
		}
		if (oldRenrevikPerProjectInternalID != null)
		{
			transferCustomfieldData(oldRenrevikPerProjectInternalID, renrevikPerProjectInternalID);
			// We have upgraded from an old version, we'll kill the old field
			customFieldManager.removeCustomField(oldRenrevikPerProjectInternalID);
			removeColumnMappingJira(oldRenrevikPerProjectInternalID.getId());
		}
		if (oldRenrevikPersistantPerProjectInternalID != null)
		{
			transferCustomfieldData(oldRenrevikPersistantPerProjectInternalID, renrevikPersistantPerProjectInternalID);
			// We have upgraded from an old version, we'll kill the old field
			customFieldManager.removeCustomField(oldRenrevikPersistantPerProjectInternalID);
			removeColumnMappingJira(oldRenrevikPersistantPerProjectInternalID.getId());
		}
		
		// Registering makes this instance receive events from the event publisher from this point
		// on.
		eventPublisher = RenrevikVersionSpecificImp.getComponent(EventPublisher.class);
		eventPublisher.register(this);

		m_integrations = new TreeMap<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration>();
		updateFieldCache();
	}

	/**
	 * Walks every issue in every project and copies each non-null value from the source field into
	 * the destination field. It writes with no user and dispatches no events. A failure on one
	 * issue is ignored, and a GenericEntityException skips the rest of that project.
	 */
	void transferCustomfieldData(CustomField sourceField, CustomField destinationField)
	{
		List<Project> projects = projectManager.getProjectObjects();
		for (Project project : projects)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Collection<Long> issues = issueManager.getIssueIdsForProject(project.getId());
				for (Long issueID : issues)
				{
					MutableIssue issue = issueManager.getIssueObject(issueID);
					Object oldValue = sourceField.getValue(issue);
					if (oldValue != null)
					{
						try
						{
							// The issue is stored only when the destination value was actually
							// set.
							if (setIssueCustomFieldValue(destinationField, issue, oldValue))
								issueManager.updateIssue(null, issue, EventDispatchOption.DO_NOT_DISPATCH, false);
						}
						catch (Exception e)
						{
						}
					}
				}
					
			} catch (GenericEntityException e)
			{
			}
		}
	}
	

	private String startDateColumn = null;

	private Object m_TouchedIssuesLock = new Object();
	
	private Map<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> m_integrations;
	
	public Map<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> getIntegrations()
	{
		return m_integrations;
	}
	
	/**
	 * Null means touched issues are not being tracked, and issueMapped then records nothing.
	 * Whenever this map is non-null, m_RetainedIssues is expected to be non-null too.
	 */
	private Map<String, Map<String, Set<Integer>>> m_TouchedIssues = null;
	private Set<String> m_RetainedIssues = null;
	
	// Matches "RenrevikRelease (#id,value)" and "RenrevikSprint (#id,value)" references
	private Pattern releasePattern = Pattern.compile("RenrevikRelease \\(#(\\d+),(\\-?\\d+)\\)");
	private Pattern sprintPattern = Pattern.compile("RenrevikSprint \\(#(\\d+),(\\-?\\d+)\\)");
	
	/**
	 * Each thread gets its own sorted set, starting empty.
	 */
	public final ThreadLocal<Set<String>> forceUpdateIssueEvents = new ThreadLocal<Set<String>>()
	{
		@Override
		protected Set<String> initialValue()
		{
			return new TreeSet<String>();
		}
	};
	
	/**
	 * Records, per Renrevik host and per issue, the set of project IDs the issue was mapped to.
	 * Issues that originate in Renrevik are also added to the retained set. Everything is done
	 * under m_TouchedIssuesLock.
	 */
	private void issueMapped(String _RenrevikHost, String _IssueID, Integer _ProjectID, boolean _bOriginatesInRenrevik)
	{
		synchronized(m_TouchedIssuesLock)
		{
			if (m_TouchedIssues == null)
				return;
			if (_bOriginatesInRenrevik)
			{
				m_RetainedIssues.add(_IssueID);
			}
			Map<String, Set<Integer>> hostData = m_TouchedIssues.get(_RenrevikHost);
			if (hostData == null)
			{
				hostData = new TreeMap<String, Set<Integer>>();
				m_TouchedIssues.put(_RenrevikHost, hostData);
			}
			Set<Integer> taskData = hostData.get(_IssueID);
			if (taskData == null)
			{
				taskData = new TreeSet<Integer>();
				hostData.put(_IssueID, taskData);
			}
			taskData.add(_ProjectID);
		}
	}

	/**
	 * The message is dropped when there is no connection, or when sending is interrupted.
	 */
	public void sendMessage(RenrevikServiceImpl.RenrevikMessage message)
	{
		if (connection != null)
		{
			try
			{
				connection.sendMessage(message);
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Stored form is "taskID created [assigns]", where created is 1 or 0 and the assigns are
	 * joined by ';'. Inside an assign, '#' is written as "##" and a space as "#S", so the value
	 * never holds a space that would break the split on ' '.
	 */
	public static class RenrevikInternalData
	{
		String taskID;
		boolean createdInJira;
		String[] extraAssign;
		
		public RenrevikInternalData(String taskID)
		{
			// A null taskID is stored as "uncreated". createdInJira starts as true until parse or
			// a caller changes it.
			if (taskID == null)
				this.taskID = "uncreated";
			else
				this.taskID = taskID;
			createdInJira = true;
			extraAssign = null;
		}
		
		public static RenrevikInternalData parse(String string)
		{
			String[] split = string.split(" ");
			RenrevikInternalData ret = new RenrevikInternalData(split[0]);
			// Fewer than two space-separated tokens, or a non-numeric second token, makes this
			// throw.
			ret.createdInJira = Integer.parseInt(split[1]) != 0;
			if (split.length > 2)
			{
				ret.extraAssign = split[2].split(";");
				for (int i = 0; i < ret.extraAssign.length; i++)
				{
					StringBuilder assign = new StringBuilder();
					boolean bLastEscape = false;
					for (char subChar : ret.extraAssign[i].toCharArray())
					{
						if (bLastEscape)
						{
							if (subChar == '#')
								assign.append(subChar);
							else if (subChar == 'S')
								assign.append(' ');
							// A '#' followed by any character other than '#' or 'S' drops both
							// characters.
							bLastEscape = false;
						}
						else
						{
							if (subChar == '#')
								bLastEscape = true;
							else
								assign.append(subChar);
						}
					}
					ret.extraAssign[i] = assign.toString();
				}
			}
			return ret;
		}
		@Override
		public String toString()
		{
			if (extraAssign != null && extraAssign.length > 0)
			{
				StringBuilder assign = new StringBuilder();
				for (String subAssign : extraAssign)
				{
					if (assign.length() != 0)
						assign.append(";");
					for (char subChar : subAssign.toCharArray())
					{
						if (subChar == '#')
							assign.append("##");
						else if (subChar == ' ')
							assign.append("#S");
						else
							assign.append(subChar);
					}
				}
				// Example: taskID "12", created in JIRA, and assigns {"a b", "x#y"} give "12 1
				// a#Sb;x##y".
				return taskID + " " + Integer.valueOf(createdInJira ? 1 : 0).toString() + " " + assign.toString();
			}
			else
				return taskID + " " + Integer.valueOf(createdInJira ? 1 : 0).toString();
		}
	}
	public static class RenrevikPerProjectInternalDataNode
	{
		Integer renrevikID;
	}
	
	/**
	 * Stored form is the taskID on the first line, then one line per host: the host, a tab, then
	 * "projectID renrevikID" pairs each followed by a tab. Example: "T1\nhostA\t5 42\t7 43\t\n".
	 */
	public static class RenrevikPerProjectInternalData
	{
		String taskID;
		Map<String, Map<Integer, RenrevikPerProjectInternalDataNode>> hostData;
		
		public RenrevikPerProjectInternalData(String taskID)
		{
			if (taskID == null)
				this.taskID = "uncreated";
			else
				this.taskID = taskID;
			hostData = new TreeMap<String, Map<Integer, RenrevikPerProjectInternalDataNode>>();
		}
		
		/**
		 * Returns null for an unknown host unless bCreate is set, in which case an empty map is
		 * added and returned.
		 */
		Map<Integer, RenrevikPerProjectInternalDataNode> getHostData(String host, boolean bCreate)
		{
			Map<Integer, RenrevikPerProjectInternalDataNode> ret = hostData.get(host);
			if (ret == null && bCreate)
			{
				ret = new TreeMap<Integer, RenrevikPerProjectInternalDataNode>();
				hostData.put(host, ret);
			}
			return ret;
		}
		
		public static RenrevikPerProjectInternalData parse(String string)
		{
			// The empty taskID is always replaced by the first line. An empty input string leaves
			// the taskID as "" and no hosts.
			RenrevikPerProjectInternalData ret = new RenrevikPerProjectInternalData("");
			String hosts[] = string.split("\n");
			boolean bFirstHost = true;
			for (String host : hosts)
			{
				if (bFirstHost)
				{
					ret.taskID = host;
					bFirstHost = false;
				}
				else
				{
					String[] projects = host.split("\t");
					Map<Integer, RenrevikPerProjectInternalDataNode> hostData = new TreeMap<Integer, RenrevikPerProjectInternalDataNode>();
					ret.hostData.put(projects[0], hostData);
					boolean bFirst = true;
					for (String project : projects)
					{
						if (bFirst)
						{
							bFirst = false;
						}
						else
						{
							try
							{
								String ints[] = project.split(" ");
								RenrevikPerProjectInternalDataNode node = new RenrevikPerProjectInternalDataNode();
								// A pair with a non-numeric part is skipped. A pair with no space
								// has no second element and throws an index exception that this
								// catch does not handle.
								node.renrevikID = Integer.parseInt(ints[1]);
								hostData.put(Integer.parseInt(ints[0]), node);
							}
							catch (NumberFormatException exception)
							{
							}
						}
					}
				}
			}
			return ret;
		}
		
		@Override
		public String toString()
		{
			// The newline after the taskID is written even with no hosts. Parsing drops the
			// trailing empty lines, so the round trip still holds.
			StringBuilder ret = new StringBuilder();
			ret.append(taskID);
			ret.append("\n");
			for (Map.Entry<String, Map<Integer, RenrevikPerProjectInternalDataNode>> host : hostData.entrySet())
			{
				ret.append(host.getKey());
				ret.append("\t");
				Map<Integer, RenrevikPerProjectInternalDataNode> hosts = host.getValue();
				for (Map.Entry<Integer, RenrevikPerProjectInternalDataNode> node : hosts.entrySet())
				{
					ret.append(node.getKey());
					ret.append(" ");
					ret.append(node.getValue().renrevikID);
					ret.append("\t");
				}
				ret.append("\n");
			}
			return ret.toString();
		}
	}

	/**
	 * All three values are replaced together, so listenerGUID and addressUsed always describe the
	 * current connection.
	 */
	public void setConnection(RenrevikServiceImpl.RenrevikConnection connection, String listenerGUID, String addressUsed)
	{
		this.listenerGUID = listenerGUID;
		this.addressUsed = addressUsed;
		this.connection = connection;
	}

	private String listenerGUID = "";
	private String addressUsed = "";
	private RenrevikServiceImpl.RenrevikConnection connection;
	
	boolean bNewSelectHandling = false;
	
	/**
	 * Returns false and keeps the connection when it does not stop within the timeout. The
	 * attachment file cache is cleared only once the connection is gone or was never set.
	 */
	public boolean stop(int timeout)
	{
		if (connection != null)
		{
			if (!connection.stop(timeout))
				return false;
			connection = null;
		}
		clearAttachmentFileCache();
		return true;
	}

	public static <T> T safeGet(RenrevikVersionSpecificImp.Wrapped<T> wrapped)
	{
		return RenrevikVersionSpecificImp.Wrapped.getPrivate(wrapped);
	}

    /**
     * A conflict is reported only when the same listener GUID is configured with a different
     * public URL. The result is a localization key followed by two string arguments, joined by the
     * "&&&&", "////" and "@@@@" separators. An empty string means there is no conflict.
     */
    public String detectDoubleConnection(String serverUUID, String _publicURLUsed)
    {
    	if (listenerGUID.equals(serverUUID)
			&& !addressUsed.equals(_publicURLUsed))
    	{
    		return "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotConfigureDifferentUrls" + "&&&&" +"str" + "////" + addressUsed + "@@@@" + "str" + "////" + _publicURLUsed;
    	}
    	else
    	{
    		return "";
    	}
    }

	private List<GenericValue> issueTypes;
	private List<JiraContextNode> contexts;

	private EventPublisher eventPublisher;

	private CustomField renrevikInternalID;
	private CustomField renrevikPerProjectInternalID;
	private CustomField renrevikPersistantPerProjectInternalID;
	private CustomField renrevikChangedFromRenrevik;

	private String renrevikUsersGroup;

	public String getRenrevikUsersGroup() {
		return renrevikUsersGroup;
	}

}
