/*
 * Bridges Jira and a Renrevik server. It answers request messages from the Renrevik connection
 * (creating, updating and reading issues, syncing drop-downs, versions and columns, reading
 * attachments) and forwards Jira issue events back as notifications. Renrevik state lives on each
 * issue in hidden text custom fields, read and written through RenrevikInternalData and
 * RenrevikPerProjectInternalData, while column and drop-list mappings are stored as key pairs in
 * the Jira property set. setConnection must run before messages flow, because sending, event
 * forwarding and the integration user all read the connection field. A full update runs
 * initFullUpdate, then mapping calls that record touched issues, then deleteOrphanedIssues, which
 * consumes and clears that record.
 */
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
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemoteException;
import com.atlassian.jira.util.ImportUtils;
import com.opensymphony.module.propertyset.PropertySet;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.project.version.Version;
import com.pyxis.greenhopper.jira.boards.context.BoardContext;
import com.pyxis.greenhopper.jira.boards.context.DefaultBoardContext;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;
import com.pyxis.greenhopper.jira.configurations.VersionAssociations;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import se.renrevik.integrations.jira.plugins.RenrevikIntegration.RenrevikIntegrationConfigKey;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.integrations.jira.plugins.RenrevikVersionSpecificImp.User;
import java.io.File;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import java.util.Collections;
import java.util.HashSet;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.TimeZone;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import java.util.LinkedList;
import com.atlassian.jira.issue.comments.MutableComment;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.xml.bind.DatatypeConverter;


public class RenrevikFunctionImpl
{
	private Logger logger = LoggerFactory.getLogger(RenrevikFunctionImpl.class);

    
    /**
     * Helper for behaviour that differs between Jira versions; its userManager is copied into this
     * class and its changeInRenrevikField receives the marker field in the constructor, and many
     * user, workflow, comment and delete calls go through it.
     */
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
	
	public SearchRequestManager 					searchRequestManager;
	@SuppressWarnings("deprecation")
	public AuthenticationContext authenticationContext;
	public PermissionSchemeManager permissionSchemeManager;
	

	/**
	 * Copied from versionSpecific in the constructor; login, getGroup, createIssue, updateIssue
	 * and setIssueValues look up users and groups through it.
	 */
	private RenrevikVersionSpecificImp.LocalUserManager userManager;
	
	/**
	 * Stores the injected managers, builds the issue-type and context lists given to every field
	 * createRenrevikColumn creates, picks bNewSelectHandling from the build version, and makes
	 * sure the four internal Renrevik custom fields exist. Fields left under older mapping keys
	 * are copied into the new fields and removed. The instance then registers for Jira events and
	 * the field cache is rebuilt last.
	 */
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
		// Built once and reused as the issue types and contexts of every custom field this class
		// creates, both for new fields and for fields recreated with another type.
		issueTypes = CustomFieldUtils.buildIssueTypes(constantsManager, new String[]{"-1"});
		contexts = CustomFieldUtils.buildJiraIssueContexts(true, null, new Long[0], new JiraContextTreeManager(projectManager, constantsManager));
		// The build version is split on dots, so "4.3.1" gives major "4" and minor "3" for the
		// check below.
		String[] version = buildUtilsInfo.getVersion().split("\\.");
		// The major version is compared as a number, the minor one as text. Only releases at or
		// below major 4 that are not 4.4 or later get the old select handling, e.g. "4.3.1" gives
		// false, while "4.4.0", "5.0" and "10.0" give true.
		if (Integer.parseInt(version[0]) <= 4 && !(Integer.parseInt(version[0]) == 4 && version[1].compareTo("4") >= 0))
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
		// versionSpecific receives the same marker field that markIssueChangedinRenrevik writes
		// and that generateIssueMessage looks for in change history.
		versionSpecific.changeInRenrevikField = renrevikChangedFromRenrevik;
		// Looks up fields still mapped under the older keys without the trailing 2; when no such
		// field is found the migration for that key is skipped.
		CustomField oldRenrevikInternalID = getRenrevikColumn("defaultInternal");
		CustomField oldRenrevikPerProjectInternalID = getRenrevikColumn("defaultInternalPerProject");
		CustomField oldRenrevikPersistantPerProjectInternalID = getRenrevikColumn("defaultInternalPersistantPerProject");
		if (oldRenrevikInternalID != null && transferCustomfieldData(oldRenrevikInternalID, renrevikInternalID))
		{
			// The data has to be copied before the old field is removed below, or the stored
			// Renrevik values on existing issues are lost. A failed copy keeps the old field.
			// We have upgraded from an old version, we'll kill the old field
			customFieldManager.removeCustomField(oldRenrevikInternalID);
			// Dropping the mapping too means getRenrevikColumn cannot find the removed field on
			// the next start, so the migration runs at most once per field.
			removeColumnMappingJira(oldRenrevikInternalID.getId());
		}
		if (oldRenrevikPerProjectInternalID != null && transferCustomfieldData(oldRenrevikPerProjectInternalID, renrevikPerProjectInternalID))
		{
			// We have upgraded from an old version, we'll kill the old field
			customFieldManager.removeCustomField(oldRenrevikPerProjectInternalID);
			removeColumnMappingJira(oldRenrevikPerProjectInternalID.getId());
		}
		if (oldRenrevikPersistantPerProjectInternalID != null && transferCustomfieldData(oldRenrevikPersistantPerProjectInternalID, renrevikPersistantPerProjectInternalID))
		{
			// We have upgraded from an old version, we'll kill the old field
			customFieldManager.removeCustomField(oldRenrevikPersistantPerProjectInternalID);
			removeColumnMappingJira(oldRenrevikPersistantPerProjectInternalID.getId());
		}
		
		// Registering makes the EventListener methods onIssueEvent and onUserEvent receive Jira
		// events from now on.
		eventPublisher = RenrevikVersionSpecificImp.getComponent(EventPublisher.class);
		eventPublisher.register(this);

		// Filled by setRenrevikServer, one entry per host, port, database GUID and project ID; a
		// TreeMap, so iteration follows key order.
		m_integrations = new TreeMap<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration>();
		updateFieldCache();
	}

	/**
	 * Walks every issue in every project and copies each non-null value from the source field into
	 * the destination field. It writes with no user and dispatches no events. A failure on one
	 * issue does not stop the walk, and a GenericEntityException skips the rest of that project;
	 * either makes the result false.
	 */
	boolean transferCustomfieldData(CustomField sourceField, CustomField destinationField)
	{
		boolean bAllCopied = true;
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
							// updateIssue runs only when the destination value differs from the
							// copied one, so issues that already hold the value are not saved
							// again.
							if (setIssueCustomFieldValue(destinationField, issue, oldValue))
								issueManager.updateIssue(null, issue, EventDispatchOption.DO_NOT_DISPATCH, false);
						}
						catch (Exception e)
						{
							bAllCopied = false;
						}
					}
				}
					
			} catch (GenericEntityException e)
			{
				bAllCopied = false;
			}
		}
		return bAllCopied;
	}
	

	/**
	 * ID of the column flagged with an "isStartDate" child in createColumns; setIssueValues
	 * handles that date column and the due date together.
	 */
	private String startDateColumn = null;

	
	/**
	 * Guards m_TouchedIssues and m_RetainedIssues; initFullUpdate, issueMapped and
	 * deleteOrphanedIssues all take it before reading or replacing them.
	 */
	private Object m_TouchedIssuesLock = new Object();
	
	/**
	 * Keyed by host, port, database GUID and project ID; processPendingIssueEvents offers every
	 * event to each entry and findIntegration searches it by host and project.
	 */
	private Map<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> m_integrations;
	
	public Map<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> getIntegrations()
	{
		return m_integrations;
	}
	
	/**
	 * Maps Renrevik host to issue key to the project IDs touched in the current full update. It is
	 * null outside a full update.
	 * Null means touched issues are not being tracked, and issueMapped then records nothing.
	 * Whenever this map is non-null, m_RetainedIssues is expected to be non-null too.
	 */
	private Map<String, Map<String, Set<Integer>>> m_TouchedIssues = null;
	/**
	 * Issue keys reported as originating in Renrevik during the current full update;
	 * deleteOrphanedIssues deletes Renrevik-created issues whose key is missing from this set.
	 */
	private Set<String> m_RetainedIssues = null;

	/**
	 * Matches a tag such as "RenrevikRelease (#12,-3)" anywhere in a version description; group 1
	 * is sent as renrevikDB and group 2, which may be negative, as renrevikID.
	 */
	private Pattern releasePattern = Pattern.compile("RenrevikRelease \\(#(\\d+),(\\-?\\d+)\\)");
	/**
	 * Same shape as releasePattern with the "RenrevikSprint" prefix; getVersions tries it only when
	 * no release tag is found.
	 */
	private Pattern sprintPattern = Pattern.compile("RenrevikSprint \\(#(\\d+),(\\-?\\d+)\\)");
	
	/**
	 * Per-thread set of field keys that must be reported with the next issue event even if their
	 * values look unchanged; setIssueValues adds the start-date column and "duedate", and
	 * onIssueEvent takes the set and installs a fresh one.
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
			// A TreeSet, so mapping the same issue to the same project twice in one full update is
			// recorded once.
			taskData.add(_ProjectID);
		}
	}

	/**
	 * The message is dropped when there is no connection, or when sending is interrupted (the
	 * thread then keeps its interrupt status).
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
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Per-issue record kept in the renrevikInternalID field: the task ID it was written for,
	 * whether the issue was created in Jira, and extra assignees beyond the single Jira assignee.
	 * toString writes it as space-separated parts and parse reads it back.
	 */
	public static class RenrevikInternalData
	{
		String taskID;
		/**
		 * True by default; createIssue sets it false, and only issues with false are deleted by
		 * deleteIssue and deleteOrphanedIssues.
		 */
		boolean createdInJira;
		/**
		 * Assignees after the first, or null when there are none; a single "###INVALID###" entry
		 * is sent back by generateIssueMessage as the whole assignee value when Jira has no
		 * assignee.
		 */
		String[] extraAssign;
		
		/**
		 * A null task ID is stored as "uncreated", which getIssueInternalData accepts for any
		 * issue key, so data written before the issue has a key is still read back after creation.
		 */
		public RenrevikInternalData(String taskID)
		{
			if (taskID == null)
				this.taskID = "uncreated";
			else
				this.taskID = taskID;
			createdInJira = true;
			extraAssign = null;
		}
		
		/**
		 * Reads "taskID flag [assignees]", e.g. "PRJ-5 0 a#Sb;c##d" gives task PRJ-5,
		 * createdInJira false and extra assignees "a b" and "c#d". Input with fewer than two parts
		 * or a non-numeric flag throws, which getIssueInternalData catches and replaces with fresh
		 * data.
		 */
		public static RenrevikInternalData parse(String string)
		{
			// Spaces inside assignees are escaped by toString, so splitting on a space yields the
			// task ID, the flag and at most one assignee part.
			String[] split = string.split(" ");
			RenrevikInternalData ret = new RenrevikInternalData(split[0]);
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
						// '#' starts an escape: "##" gives '#', "#S" gives a space, and '#'
						// followed by any other character drops both characters.
						if (bLastEscape)
						{
							if (subChar == '#')
								assign.append(subChar);
							else if (subChar == 'S')
								assign.append(' ');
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
		/**
		 * Inverse of parse: assignees are joined with ';' after escaping '#' as "##" and spaces as
		 * "#S"; with no extra assignees only "taskID flag" is written, e.g. "PRJ-5 1".
		 */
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
				return taskID + " " + Integer.valueOf(createdInJira ? 1 : 0).toString() + " " + assign.toString();
			}
			else
				return taskID + " " + Integer.valueOf(createdInJira ? 1 : 0).toString();
		}
	}

	/**
	 * Holds the Renrevik ID mapped to one Jira issue for one project on one host.
	 */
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
		/**
		 * Falls back to "uncreated" like RenrevikInternalData; getIssuePerProjectInternalData
		 * discards data whose task ID matches neither the issue key nor "uncreated".
		 */
		String taskID;
		/**
		 * Host to Renrevik project ID to node. Both levels are TreeMaps, so equal content always
		 * serializes to the same text and setIssueCustomFieldValue sees no spurious change.
		 */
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
		 * With bCreate false a missing host yields null, which hasIssuePerProjectInternalData,
		 * removeIssueMapping and getIssuesForSync treat as "not mapped".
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
		
		/**
		 * The first line is the task ID and every later line one host. "T1\nhostA\t5 42\t7 43\t\n"
		 * gives hostA with project 5 to 42 and project 7 to 43; split drops trailing empty
		 * strings, so the last tab and newline add nothing.
		 */
		public static RenrevikPerProjectInternalData parse(String string)
		{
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
					// A host line whose pairs are all unreadable still creates an empty host
					// entry, which counts as mapped in hasIssuePerProjectInternalData.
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
							// A pair whose numbers do not parse is skipped; a pair with no space
							// throws out of parse, and the readers of the internal fields catch
							// that and use empty data.
							try
							{
								String ints[] = project.split(" ");
								RenrevikPerProjectInternalDataNode node = new RenrevikPerProjectInternalDataNode();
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
	 * listenerGUID and addressUsed become what detectDoubleConnection compares later requests
	 * against; the connection itself is assigned last.
	 */
	public void setConnection(RenrevikServiceImpl.RenrevikConnection connection, String listenerGUID, String addressUsed)
	{
		this.listenerGUID = listenerGUID;
		this.addressUsed = addressUsed;
		this.connection = connection;
	}

	private String listenerGUID = "";
	private String addressUsed = "";
    
    /**
     * Null while no Renrevik connection is set; sendMessage and onIssueEvent then do nothing and
     * getIntegrationUser returns null.
     */
    private RenrevikServiceImpl.RenrevikConnection connection;
    
    /**
     * Chosen once in the constructor; when true, select and multi-select values are handled as
     * Option objects, otherwise as option value strings.
     */
    boolean bNewSelectHandling = false;
	
	/**
	 * Returns false and keeps the connection when it does not stop within timeout; otherwise the
	 * connection is dropped and every cached attachment file is closed.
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

	/**
	 * Unwraps a version-specific wrapper to the underlying Jira object; used wherever a wrapped
	 * user or field type is handed to a Jira API.
	 */
	public static <T> T safeGet(RenrevikVersionSpecificImp.Wrapped<T> wrapped)
	{
		return RenrevikVersionSpecificImp.Wrapped.getPrivate(wrapped);
	}

    /**
     * When serverUUID equals the stored listener GUID but the public URL differs from the stored
     * address, returns a localized message key carrying both addresses; otherwise an empty string,
     * meaning no conflict.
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

	/**
	 * Issue types handed to createCustomField for every field created here, built once in the
	 * constructor.
	 */
	private List<GenericValue> issueTypes;
	private List<JiraContextNode> contexts;

	private EventPublisher eventPublisher;

	/**
	 * Hidden text field holding RenrevikInternalData for each issue.
	 */
	private CustomField renrevikInternalID;
	/**
	 * Holds RenrevikPerProjectInternalData for the current mappings; removeIssueMapping and
	 * deleteOrphanedIssues take entries out of it.
	 */
	private CustomField renrevikPerProjectInternalID;
	/**
	 * Same format as the per-project field, but the code here only adds or overwrites entries, so
	 * it keeps earlier Renrevik IDs; setRenrevikIDs sends it as renrevikOldIDs.
	 */
	private CustomField renrevikPersistantPerProjectInternalID;

	/**
	 * Marker field rewritten on every Renrevik write with a counter and the keys that took effect;
	 * its change history tells generateIssueMessage which changes came from Renrevik.
	 */
	private CustomField renrevikChangedFromRenrevik;

	/**
	 * The ';'-separated group list given at the last successful login.
	 */
	private String renrevikUsersGroup;

	public String getRenrevikUsersGroup() {
		return renrevikUsersGroup;
	}


	/**
	 * Throws RemoteAuthenticationException when the credentials are rejected. Each ";"-separated
	 * group name is trimmed and created if missing. The user must exist and belong to
	 * "renrevik-plugin-users". The exception messages are localization keys.
	 */
	public RenrevikVersionSpecificImp.User login(String username, String password, String group) throws RemoteException, RemoteAuthenticationException
	{
		// Credentials are checked first; for a rejected login no group is created and nothing is
		// stored.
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

			// The plugin group is looked up, not created; it exists only if created earlier or
			// listed in group, otherwise the login fails with CouldNotCreatePluginGroup.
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
		throw new RemoteAuthenticationException("Invalid username or password.");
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

	/**
	 * Runs on the thread that raised the Jira event; the event is only queued here, and
	 * processPendingIssueEvents later reindexes and forwards it.
	 */
	@EventListener
	public void onIssueEvent(IssueEvent issueEvent)
	{
		Thread currentThread = Thread.currentThread();
		if (connection != null)
		{
			try
			{
				// The forced field keys gathered by setIssueValues on this thread travel with this
				// event, and a fresh set is installed so they are not attached to the next event
				// as well.
				Set<String> forceUpdateIssues = forceUpdateIssueEvents.get();
				forceUpdateIssueEvents.set(new TreeSet<String>());
				connection.queueEvent(issueEvent, forceUpdateIssues, currentThread);
			}
			catch (final Throwable e)
			{
				// Failures are reported on the connection, if one is still set, instead of
				// propagating into Jira's event dispatch.
				if (connection != null)
				{
					connection.reportError(e, new RenrevikServiceImpl.RenrevikQueuedMessage(0L, new RenrevikServiceImpl.RenrevikMessage("onIssueEvent")));
				}
			}
		}		
	}

	/**
	 * Appends every interface of currentClass and, depth first, each interface's super-interfaces;
	 * an interface reached by two paths is added twice, and superclasses are not walked.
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
	 * Calls the first declared method of o's own class whose name matches, whatever its
	 * parameters; superclass methods are not searched. setAccessible lets private methods run, and
	 * a missing name throws.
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

	/**
	 * Drains the queue under the index lock, taken reflectively from defaultIndexManager. Each
	 * event's issue is reloaded, reindexed when indexing is off and the issue was not deleted, and
	 * offered to every integration, which add children to one jiraEvents message sent only when
	 * non-empty. localChanges is passed on unchanged.
	 */
	public void processPendingIssueEvents(Queue<RenrevikServiceImpl.RenrevikConnection.LocalIssueEvent> queue, boolean localChanges)
	{
		if (!queue.isEmpty())
		{
			Object retValue = null;
			try
			{
				// getIndexLock is expected to return a Boolean; the finally block releases the
				// lock only if it returned true, so a failure here still lets the events be
				// processed without the lock.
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
						Issue issue = issueManager.getIssueObject(issueEvent.getIssue().getKey()); // Get issue again and again to be sure.
						if (issue == null)
							issue = issueEvent.getIssue(); // Should not happen

						// Update lucene documents
						Long eventTypeId = issueEvent.getEventTypeId();
						// With indexing globally off, it is switched on just for this reindex and
						// back off in finally; when indexing is already on, no explicit reindex is
						// done here.
						boolean isIndexing = ImportUtils.isIndexIssues();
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

						RenrevikServiceImpl.RenrevikMessage notifications = new RenrevikServiceImpl.RenrevikMessage("jiraEvents");
						for (Map.Entry<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> integration : m_integrations.entrySet())
							integration.getValue().sendEvent(localIssueEvent, issue, notifications, localChanges);
						if (!notifications.m_Children.isEmpty())
							sendMessage(notifications);
					}
					catch (final Throwable e)
					{
						// A failing event is reported and the loop continues with the next queued
						// event.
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

	/**
	 * One drop-down entry from a populateDropDown request, kept in message order so its index
	 * becomes the option sequence.
	 */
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
	
	/**
	 * IDs of every field created or resolved by createRenrevikColumn since construction, including
	 * the internal fields; deleteOrphanedIssues keeps these and removes other mapped fields.
	 */
	private TreeSet<String> m_UsedColumns = new TreeSet<String>();
    
    /**
     * Descriptions of versions matched or created by setVersions; deleteOrphanedIssues deletes
     * Renrevik-tagged versions whose description is not here.
     */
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

	/**
	 * Reverse of getMappingRenrevik: the key is baseKey + "JIRA." + jiraKey and the value the
	 * Renrevik key, or null when nothing is stored.
	 */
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
				// The reverse entry goes too, so no half of the pair is left pointing at a removed
				// key.
				String renrevikKey = baseKey + "Renrevik." + data;
				if (propertySet.exists(renrevikKey))
					propertySet.remove(renrevikKey);
			}
			propertySet.remove(key);
		}
	}

	/**
	 * Mirror of removeMappingJira starting from the Renrevik side; the Jira entry it points to is
	 * removed as well.
	 */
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
	 * Writes both directions. An older pair for either key is not removed here, so callers that
	 * remap remove first, as createRenrevikColumn does with removeColumnMappingJira.
	 */
	public void setMapping(String baseKey, String renrevikKey, String jiraKey) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();
		String key = baseKey + "Renrevik." + renrevikKey;
		String keyReverse = baseKey + "JIRA." + jiraKey;
		propertySet.setString(key, jiraKey);
		propertySet.setString(keyReverse, renrevikKey);
	}

	/**
	 * Every column mapping uses the base "se.renrevik.JIRAIntegrationColumn"; these wrappers only
	 * fix that base.
	 */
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
	 * A long mapping is stored in pieces under key, key.1, key.2 and so on; the pieces are
	 * concatenated in order until the first missing suffix, so a gap ends the read there.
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

	/**
	 * Removes the base key and its numbered pieces up to the first gap; nothing is removed when
	 * the base key is absent.
	 */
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
	 * Cuts text into pieces of size characters, the last shorter: 600 characters with size 255
	 * give 255, 255 and 90. Empty text yields an empty list; size must be positive.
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
	 * Writes only when the stored text differs, so an unchanged mapping causes no property writes.
	 * Values over 255 characters go into key, key.1, key.2 in the piece layout
	 * getDropListMappingJira reads.
	 */
	public void setDropListMapping(String jiraKey, String dropListMappings) throws Exception
	{
		PropertySet propertySet = this.propertiesManager.getPropertySet();

		String key = "se.renrevik.JIRAIntegrationDropListJIRA." + jiraKey;
		
		// The comparison uses the concatenated stored pieces, so a split value compares equal to
		// the same unsplit text.
		if (!propertySet.exists(key) || !safeEquals(getDropListMappingJira(jiraKey), dropListMappings))
		{
			// Old pieces are removed first, so a shorter new value cannot leave numbered pieces
			// behind that would be appended on the next read.
			removeDropListMappingJira(jiraKey);
			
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
	 * Out-flag for createRenrevikColumn: bUpdated becomes true when a field was created or
	 * recreated, which createColumns reports under "changed".
	 */
	class CreateRenrevikColumnRet
	{
		boolean bUpdated = false;
	}

	/**
	 * Looks up the field ID stored for renrevikKey through the column mapping; with no mapping
	 * stored the lookup is made with a null ID.
	 */
	CustomField getRenrevikColumn(String renrevikKey)
		throws Exception
	{
		return customFieldManager.getCustomFieldObject(getColumnMappingRenrevik(renrevikKey));
	}

	/**
	 * Returns a field for renrevikKey with the wanted type and searcher, reusing, repairing or
	 * recreating one, and records the mapping. preferredFieldID, retData and description may be
	 * null; renderType must not be null, and an empty renderType leaves renderers untouched.
	 */
	private CustomField createRenrevikColumn(String renrevikKey, String columnName, String preferredFieldID, String fieldType, String searchType, String renderType, CreateRenrevikColumnRet retData, String description)
		throws Exception
	{
		// The field is resolved in this order: the existing Renrevik mapping, then the preferred
		// field ID, then a lookup by name for keys starting with "default". If none of these finds
		// a field, a new one is created.
		CustomField field = null;
		String fieldID = getColumnMappingRenrevik(renrevikKey);
		// The preferred ID is considered only when renrevikKey has no mapping yet.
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
		// A stored ID whose field no longer exists loses its mapping, and because field stays null
		// a new field is created below.
		if (fieldID != null)
		{
			field = customFieldManager.getCustomFieldObject(fieldID);
			if (field == null)
				removeColumnMappingJira(fieldID);
		}
		else if (renrevikKey.startsWith("default"))
		{
			// Only the built-in keys starting with "default" may adopt an existing field by its
			// display name; other keys never match by name.
			field = customFieldManager.getCustomFieldObjectByName(columnName);
			if (field != null)
			{
				setColumnMapping(renrevikKey, field.getId());
				fieldID = field.getId();
			}
		}
				
		// Short type names get the Jira system prefix, e.g. "select" becomes
		// "com.atlassian.jira.plugin.system.customfieldtypes:select"; names containing ':' are
		// already full module keys and are kept.
		String fullFieldType = fieldType;
		if (!fieldType.contains(":"))
			fullFieldType = "com.atlassian.jira.plugin.system.customfieldtypes:" + fieldType;
		String fullSearchType = searchType;
		if (!searchType.contains(":"))
			fullSearchType = "com.atlassian.jira.plugin.system.customfieldtypes:" + searchType;

		if (field == null)
		{
			RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customFieldManager.getCustomFieldType(fullFieldType));
			CustomFieldSearcher searcher = customFieldManager.getCustomFieldSearcher(versionSpecific.getFullSearchType(fullSearchType));
			if (description == null)
				description = "";
			field = customFieldManager.createCustomField(columnName, description, safeGet(customFieldType), searcher, this.contexts, this.issueTypes);
			if (retData != null)
				retData.bUpdated = true;
			// New fields are mapped at once, so the next call finds them through the stored
			// mapping rather than by name.
			setColumnMapping(renrevikKey, field.getId());
		}
		else
		{
			RenrevikVersionSpecificImp.CustomFieldType wantedCustomFieldType = versionSpecific.getWrapped(customFieldManager.getCustomFieldType(fullFieldType));
			CustomFieldSearcher wantedSearcher = customFieldManager.getCustomFieldSearcher(versionSpecific.getFullSearchType(fullSearchType));
			RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(field.getCustomFieldType());
			CustomFieldSearcher searcher = field.getCustomFieldSearcher();

			// Types are compared by implementing class name. When both type and searcher match,
			// the field is kept and only its schemes, description and name are brought in line;
			// otherwise it is deleted and created again under a new ID.
			if ((safeGet(wantedCustomFieldType).getClass().getName().equals(safeGet(customFieldType).getClass().getName()))
				&& (wantedSearcher.getClass().getName().equals(searcher.getClass().getName())))
			{
				List<FieldConfigScheme> configSchemes = field.getConfigurationSchemes();
				for (FieldConfigScheme scheme : configSchemes)
				{
					// Remove additional, non-global configurations
					if (!scheme.isGlobal())
					{
						// Fields are refreshed after each scheme removal; the scheme list is then
						// read again from a freshly loaded field.
						fieldConfigSchemeManager.removeFieldConfigScheme(scheme.getId());
						versionSpecific.refreshFields();
					}
				}
				// Reloaded because its schemes may have been removed above.
				field = customFieldManager.getCustomFieldObject(fieldID);
				configSchemes = field.getConfigurationSchemes();
				// A field left with no scheme gets a default scheme over global contexts so it
				// applies to every project again.
				if (configSchemes.isEmpty())
				{
					List<JiraContextNode> issueContextNodes = CustomFieldUtils.buildJiraIssueContexts(true, null, null, jiraContextTreeManager);
					fieldConfigSchemeManager.createDefaultScheme(field, issueContextNodes);
					versionSpecific.refreshFields();
					field = customFieldManager.getCustomFieldObject(fieldID);
				}
				boolean bChangedField = false;
				// A null description means the caller supplied none, as createColumns does, so an
				// existing description is kept.
				if ((description != null) && !safeEquals(field.getDescription(), description))
				{
					field.setDescription(description);
					bChangedField = true;
				}
				// Compares the stored name key, not a translated display name.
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
				// Removing the old mapping keeps getColumnMappingJira from returning a key for the
				// deleted field ID.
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

		// Every editable field layout gets the wanted renderer; a layout is stored only where it
		// differs, and fields are refreshed once at the end if any layout changed.
		if (!renderType.isEmpty())
		{
			List<EditableFieldLayout> layouts = this.fieldLayoutManager.getEditableFieldLayouts();
			boolean bShouldRefresh = false;

			for (EditableFieldLayout layout : layouts)
			{
				FieldLayoutItem fli = layout.getFieldLayoutItem(field.getId());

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
	 * Clears option from every issue whose relevant config is fieldConfig and records their keys;
	 * the field type must implement MultipleSettableCustomFieldType or the cast throws.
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

    /**
     * A Renrevik sprint or release identified by its ID and database GUID. equals and hashCode use
     * only those two, so a LocalVersion built from a description tag finds the requested data in a
     * map keyed by LocalVersion.
     */
    private final class LocalVersion
    {
        private String m_DatabaseGUID;
        private String m_ID;

        private Date m_RenrevikStartDate;
        private Date m_RenrevikEndDate;
        private String m_RenrevikName;
        
        private RenrevikServiceImpl.RenrevikMessage m_ParentIDs;
        private boolean m_bIsArchived = false;

        public LocalVersion(String id, String databaseGUID)
        {
            this.m_ID = id;
            this.m_DatabaseGUID = databaseGUID;
            this.m_ParentIDs = null;
        }
        public void setRenrevikStartDate(Date renrevikStartDate)
        {
            this.m_RenrevikStartDate = renrevikStartDate;
        }
        public Date getRenrevikStartDate()
        {
            return this.m_RenrevikStartDate;
        }
        public void setRenrevikEndDate(Date renrevikEndDate)
        {
            this.m_RenrevikEndDate = renrevikEndDate;
        }
        public Date getRenrevikEndDate()
        {
            return this.m_RenrevikEndDate;
        }
        public void setRenrevikName(String renrevikName)
        {
            this.m_RenrevikName = renrevikName;
        }
        public String getRenrevikName()
        {
            return this.m_RenrevikName;
        }
        public void setArchived(boolean archived)
        {
            this.m_bIsArchived = archived;
        }
        public boolean getArchived()
        {
            return this.m_bIsArchived;
        }
        public String getRenrevikID()
        {
            return this.m_ID;
        }
        public RenrevikServiceImpl.RenrevikMessage getParentIDs()
        {
            return this.m_ParentIDs;
        }
        public void setParentIDs(RenrevikServiceImpl.RenrevikMessage parentIDs)
        {
            this.m_ParentIDs = parentIDs;
        }
        @Override
        public int hashCode()
        {
            return this.m_ID.hashCode() ^ this.m_DatabaseGUID.hashCode();
        }
        @Override
        public boolean equals(Object other)
        {
            if (this == other)
                return true;
            if ((other instanceof LocalVersion) == false)
                return false;
            LocalVersion o = (LocalVersion) other;
            return safeEquals(this.m_ID, o.m_ID) && safeEquals(this.m_DatabaseGUID, o.m_DatabaseGUID);
        }
    }
    
    /**
     * Makes each listed project's tagged Jira versions match the Renrevik entries in the message.
     * It creates the missing versions but leaves alone tagged versions that are no longer sent.
     * The returned drop-down response gets an extra "versionMap" child of Renrevik ID to Jira
     * version ID per project key.
     */
    private RenrevikServiceImpl.RenrevikMessage setVersions(RenrevikServiceImpl.RenrevikMessage message, String prefix) throws Exception
    {
        // The same message is passed to populateDropDown below, so it must also carry "column" and
        // "defaultValue", and each value entry needs "jiraName" as well as "jiraVersionName".
        RenrevikServiceImpl.RenrevikMessage projectKeysMessage = message.f_GetChild("projectKeys");
        String databaseGUID = message.f_GetValue("databaseGUID");
        RenrevikServiceImpl.RenrevikMessage valuesMessage = message.f_GetChild("values");
        
        HashMap<LocalVersion, LocalVersion> newVersions = new HashMap<LocalVersion, LocalVersion>();
        
        // Entries are keyed "0" to numEntries-1; a repeated renrevikID keeps the last entry
        // because equal LocalVersions replace each other in the map.
        int nValues = Integer.parseInt(valuesMessage.f_GetValue("numEntries"));
        for(int i = 0; i < nValues; i++)
        {
            RenrevikServiceImpl.RenrevikMessage sprintData = valuesMessage.f_GetChild(Integer.toString(i));

            String idKey = sprintData.f_GetValue("renrevikID");
            String name = sprintData.f_GetValue("jiraVersionName");
            
            Date startDate = null;
            // Dates arrive as seconds and go through parseDateStringFromRenrevik; a missing child
            // leaves the date null, which clears the matching Jira date below.
            if (sprintData.f_HasChild("startDate"))
                startDate = parseDateStringFromRenrevik(sprintData.f_GetValue("startDate"));
            
            Date endDate = null;
            if (sprintData.f_HasChild("endDate"))
                endDate = parseDateStringFromRenrevik(sprintData.f_GetValue("endDate"));

            LocalVersion newVersion = new LocalVersion(idKey, databaseGUID);
            newVersion.setRenrevikStartDate(startDate);
            newVersion.setRenrevikEndDate(endDate);
            newVersion.setRenrevikName(name);
            if (sprintData.f_HasChild("parents"))
                newVersion.setParentIDs(sprintData.f_GetChild("parents"));
            // Presence of the "archived" child alone marks the version archived; its value is not
            // read.
            if (sprintData.f_HasChild("archived"))
                newVersion.setArchived(true);
            // Keyed by itself so newVersions.get can look up the sent data with a LocalVersion
            // built from a version description.
            newVersions.put(newVersion, newVersion);
        }
        
        // The tag may sit anywhere in the description, because find() is used. The GUID is digits
        // only and the ID may be negative. For example, "RenrevikSprint (#12,-3)" gives GUID "12"
        // and ID "-3". The prefix goes into the regex unquoted.
        Pattern pattern = Pattern.compile(prefix + " \\(#(\\d+),(\\-?\\d+)\\)"); // prefix + " (#DATABASEGUID,ID)"

        List<Version> changedVersions = new ArrayList<Version>();
        // populateDropDown syncs the drop-down field first; its response is returned with the
        // version map added under "return".
        RenrevikServiceImpl.RenrevikMessage retMessage = this.populateDropDown(message);
        RenrevikServiceImpl.RenrevikMessage versionProjectMap = retMessage.f_GetChild("return").f_CreateChild("versionMap");
        
        int nProjectKeys = Integer.parseInt(projectKeysMessage.f_GetValue("numEntries"));
        for(int i = 0; i < nProjectKeys; i++)
        {
            Project project = projectManager.getProjectObjByKey(projectKeysMessage.f_GetValue(Integer.toString(i)));
            Long projectID = project.getId();

            // The board context is built for the integration user and holds the master
            // associations between versions.
            BoardContext boardCtx = new DefaultBoardContext(project, versionSpecific.getOSUser(safeGet(getIntegrationUser())));
            VersionAssociations versionAssociations = boardCtx.getVersionAssociations();

            RenrevikServiceImpl.RenrevikMessage versionMap = versionProjectMap.f_CreateChild(project.getKey());
            ProjectConfiguration projectConfiguration = this.greenHopper.getConfiguration(project);
            
            boolean bProjectConfigChanged = false;
            HashMap<LocalVersion, LocalVersion> oldVersions = new HashMap<LocalVersion, LocalVersion>();

            // Only versions whose description carries this prefix's tag take part; other versions
            // are left alone.
            List<Version> versions = this.versionManager.getVersions(projectID);

            boolean bMastersChanged = false;
            for(Version version : versions)
            {
                String desc = version.getDescription();
                if (desc == null)
                    continue;
                Matcher matcher = pattern.matcher(desc);
                if (!matcher.find())
                    continue;

                String oldDatabaseGUID = matcher.group(1);
                String oldID = matcher.group(2);

                LocalVersion oldVersion = new LocalVersion(oldID, oldDatabaseGUID);
                // Every tagged version is recorded, even one Renrevik did not send, so it is not
                // created a second time below.
                oldVersions.put(oldVersion, oldVersion);

                LocalVersion found = newVersions.get(oldVersion);
                if (found == null)
                    continue;

                boolean bChanged = false;

                // Jira version names follow the Renrevik names.
                if (!safeEquals(found.getRenrevikName(), version.getName()))
                {
                    version.setName(found.getRenrevikName());
                    bChanged = true;
                }

                // The release date follows the Renrevik end date; safeDateEquals ignores
                // sub-second differences.
                if (!safeDateEquals(found.getRenrevikEndDate(), version.getReleaseDate()))
                {
                    version.setReleaseDate(found.getRenrevikEndDate());
                    bChanged = true;
                }
                if (version.isArchived() != found.getArchived())
                {
                    bChanged = true;
                    version.setArchived(found.getArchived());

                    versionManager.archiveVersion(version, found.getArchived());
                    // So get a new version representing the new state.
                    version = versionManager.getVersion(version.getId());

                    versionSpecific.publishArchived(version, found.getArchived());
                }
                
                // Start and end dates are also kept in the agile project configuration, which is
                // saved once per project after the loops.
                if (!safeDateEquals(found.getRenrevikStartDate(), projectConfiguration.getVersionStartDate(version)))
                {
                    projectConfiguration.setVersionStartDate(version, found.getRenrevikStartDate());
                    bProjectConfigChanged = true;
                }
                if (!safeDateEquals(found.getRenrevikEndDate(), projectConfiguration.getVersionEndDate(version)))
                {
                    projectConfiguration.setVersionEndDate(version, found.getRenrevikEndDate());
                    bProjectConfigChanged = true;
                }

                if (bChanged)
                    changedVersions.add(version);

                // Recorded by description so deleteOrphanedIssues keeps this version.
                m_UsedVersions.add(desc);

                // versionMap maps the Renrevik ID to the Jira version ID for this project.
                versionMap.f_SetValue(found.getRenrevikID(), version.getId().toString());
                RenrevikServiceImpl.RenrevikMessage parents = found.getParentIDs();
                // The wanted master comes from the "parents" child keyed by project key; with no
                // entry, any existing master of this version is removed.
                Long wantedMaster = null;
                if (parents != null && parents.f_HasChild(project.getKey()))
                    wantedMaster = Long.parseLong(parents.f_GetValue(project.getKey()));                
                // Just check that the master is as expected. We only care about this project.
                // Keep in mind that we have no way of knowing if another project feature changed this.
                Long currentMaster = versionAssociations.getMaster(version.getId()); 
                if (!Objects.equals(currentMaster, wantedMaster))
                {
                    if (wantedMaster == null)
                    {
                        versionAssociations.removeMaster(version.getId());
                    }
                    else
                    {
                        versionAssociations.setMaster(version.getId(), wantedMaster);
                    }
                    bMastersChanged = true;
                }
            }
            
            // The board configuration is saved only if some master changed.
            if (bMastersChanged)
                boardCtx.saveConfiguration();

            for(Map.Entry<LocalVersion, LocalVersion> entry : newVersions.entrySet())
            {
                LocalVersion newVersion = entry.getValue();
                // containsValue compares with LocalVersion.equals, so only ID and GUID decide
                // whether the version already exists in this project.
                if (oldVersions.containsValue(newVersion))
                    continue;

                // The description is written in the same tagged form the pattern reads, so the
                // next sync finds this version instead of creating it again. For example, GUID 12
                // and ID 5 give "RenrevikSprint (#12,5)".
                Version createdVersion = this.versionManager.createVersion(newVersion.getRenrevikName(), newVersion.getRenrevikEndDate(), 
                        prefix + " (#" + newVersion.m_DatabaseGUID + "," + newVersion.m_ID + ")", projectID, null);
                if (newVersion.getArchived())
                {
                    createdVersion.setArchived(true);
                    versionManager.archiveVersion(createdVersion, true);
                    // So get a new version representing the new state.
                    createdVersion = versionManager.getVersion(createdVersion.getId());

                    versionSpecific.publishArchived(createdVersion, true);
                }
                
                // New versions always get both dates written, so the project configuration is
                // saved for any project that received one.
                projectConfiguration.setVersionStartDate(createdVersion, newVersion.getRenrevikStartDate());
                projectConfiguration.setVersionEndDate(createdVersion, newVersion.getRenrevikEndDate());
                bProjectConfigChanged = true;

                m_UsedVersions.add(createdVersion.getDescription());
                versionMap.f_SetValue(newVersion.getRenrevikID(), createdVersion.getId().toString());
            }
            if (bProjectConfigChanged)
                projectConfiguration.save();
        }

        // Name, release date and archive changes collected across all projects are stored in one
        // call.
        this.versionStore.storeVersions(changedVersions);
        return retMessage;
    }
    
    /**
     * Delegates to setVersions with the "RenrevikRelease" tag.
     */
    public RenrevikServiceImpl.RenrevikMessage setVersionAssociation(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        RenrevikServiceImpl.RenrevikMessage projectKeysMessage = message.f_GetChild("projectKeys");
        
        int nProjectKeys = Integer.parseInt(projectKeysMessage.f_GetValue("numEntries"));
        for(int i = 0; i < nProjectKeys; i++)
        {
        }

        return this.setVersions(message, "RenrevikRelease");
    }

    /**
     * Milestones share the "RenrevikRelease" tag with setVersionAssociation, so versions from both
     * carry the same description form.
     */
    public RenrevikServiceImpl.RenrevikMessage setMilestones(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        return this.setVersions(message, "RenrevikRelease");
    }
    /**
     * Sprints use the "RenrevikSprint" tag, which isVersionArchived and getVersions also
     * recognise.
     */
    public RenrevikServiceImpl.RenrevikMessage setSprints(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        return this.setVersions(message, "RenrevikSprint");
    }

    /**
     * Issues holding option on field, narrowed to those whose relevant config equals fieldConfig,
     * so removing an option of one scheme leaves issues of other schemes untouched.
     */
    public Collection<Issue> getAffectedIssues(CustomField field, FieldConfig fieldConfig, Option option)
    {
        MultipleSettableCustomFieldType customFieldType = (MultipleSettableCustomFieldType) field.getCustomFieldType();

        Collection ids = customFieldType.getIssueIdsWithValue(field, option);

        Collection<Issue> issues = new ArrayList<Issue>(ids.size());

        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            Long id = (Long) iterator.next();
            Issue issue = this.issueManager.getIssueObject(id);
            FieldConfig relevantConfigFromGv = field.getRelevantConfig(issue);

            if (fieldConfig.equals(relevantConfigFromGv)) {
                issues.add(issue);
            }
        }

        return issues;
    }

    /**
     * Makes the options of the field named by "column", in its global config, match the ordered
     * list in "values" using the stored Renrevik-ID-to-option-ID mapping: options are renamed,
     * removed, added and reordered, then the default is set and the option list returned. Options
     * are matched by mapping, never by name.
     */
    public RenrevikServiceImpl.RenrevikMessage populateDropDown(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        boolean bChanged = false;
        boolean bListChanged = false;
        CustomField field = null;
        try {
            String column = message.f_GetValue("column");
            
            field = this.customFieldManager.getCustomFieldObject(column);
            if (field == null)
            {
                logger.warn("Field not found: {}", column);
                throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/FieldNotFound&&&&str////" + column);
            }
            
            // A context with no project and no issue type selects the global configuration;
            // options and defaults of other schemes are not touched.
            IssueContextImpl globalIssueContext = new IssueContextImpl((Long) null, null);
            FieldConfig fieldConfig = field.getRelevantConfig(globalIssueContext);
            
            
            Options options = this.optionsManager.getOptions(fieldConfig);
            if (options == null)
            {
                logger.warn("Options not found for field: {}", column);
                throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/OptionsNotFound&&&&str////" + column);
            }
            
            // Create some stuff for us to work with
            Vector<DropListItem> values = new Vector<DropListItem>();
            // values keeps the message order and drives option sequence. valueMap is keyed by
            // Renrevik ID, so for a duplicated ID the last name wins.
            TreeMap<String, String> valueMap = new TreeMap<String, String>();
            
            RenrevikServiceImpl.RenrevikMessage valuesMessage = message.f_GetChild("values");
            int nValues = Integer.parseInt(valuesMessage.f_GetValue("numEntries"));
            // setSize pre-fills the vector so each entry can be placed at its message index.
            values.setSize(nValues);
            for(int i = 0; i < nValues; i++)
            {
                RenrevikServiceImpl.RenrevikMessage child = valuesMessage.f_GetChild(Integer.toString(i));
                String renrevikID = child.f_GetValue("renrevikID");
                String jiraName = child.f_GetValue("jiraName");
                values.set(i, new DropListItem(renrevikID, jiraName));
                valueMap.put(renrevikID, jiraName);
            }

            // Retrieve drop list mapping for this field
            String columnMappings = this.getDropListMappingJira(column);
            // The stored mapping has the form "renrevikID=optionID,..." such as
            // "17=10200,18=10201". A Renrevik ID containing ',' or '=' would split wrongly.
            TreeMap<String, Long> idMapping = new TreeMap<String, Long>();
            TreeMap<String, Long> oldIDMapping = new TreeMap<String, Long>();
            TreeMap<Long, String> oldIDMappingReverse = new TreeMap<Long, String>();
            // An empty or missing stored mapping leaves both maps empty, so every existing option
            // is removed below and all values are created anew.
            if (columnMappings != null && !columnMappings.isEmpty())
            {
                String[] mappings = columnMappings.split(",");
                for(String mapping : mappings)
                {
                    String[] keyValue = mapping.split("=");
                    String renrevikID = keyValue[0];
                    // Each stored entry must contain '=' and a numeric option ID.
                    Long jiraID = Long.parseLong(keyValue[1]);
                    oldIDMapping.put(renrevikID, jiraID);
                    oldIDMappingReverse.put(jiraID, renrevikID);
                }
            }

            // First. Iterate all current drop down items and verify:
            // 1. That it has a valid mapping
            // 2. That its name is correct
            // 3. That it is valid for values that still exist in the true drop down list
            // If the above is true, remove the entry from the "true values".
            // If false, delete it.
            // Note, we DON'T create new options yet, those operations follow in this second step
            Set<String> issuesToReindex = new TreeSet<String>();

            List<Option> toRemove = new ArrayList<Option>();
            Iterator<Option> iter = options.iterator();
            while(iter.hasNext())
            {
                Option option = iter.next();
                Long optionID = option.getOptionId();
                String renrevikID = oldIDMappingReverse.get(optionID);
                String jiraName = null;
                if (renrevikID != null)
                    jiraName = valueMap.get(renrevikID);

                // An option is removed when it has no stored mapping or when its Renrevik ID was
                // not sent this time.
                if (jiraName == null)
                {
                    // Remove this option
                    toRemove.add(option);
                    bListChanged = true;
                }
                else // Existing, but does it have the correct name?
                {
                    if (!safeEquals(option.getValue(), jiraName))
                    {
                        bListChanged = true;
                        // setOptionValue returns false when renaming fails; the option is then
                        // removed and, because its Renrevik ID stays in valueMap, created again
                        // with the new name.
                        if (versionSpecific.setOptionValue(options, option, jiraName) == false)
                        {
                            // Update failed. Remove the option and re-add it later.
                            toRemove.add(option);
                        }
                        else
                            valueMap.remove(renrevikID);
                    }
                    else
                        valueMap.remove(renrevikID);
                    // The entry is recorded even for an option queued for removal; the new option
                    // created below then replaces it under the same Renrevik ID.
                    idMapping.put(renrevikID, optionID);
                }
            }
            
            // Fix problems found, and iterate for missing entries as well
            for(Option removeOption : toRemove)
            {
                // Issue values are cleared before each option is deleted.
                removeValuesFromIssues(field, fieldConfig, removeOption, issuesToReindex);
                options.removeOption(removeOption);
            }
            // What remains in valueMap are Renrevik IDs with no usable option; each becomes a new
            // option with sequence 0, since the loop below assigns the real order.
            for(Map.Entry<String, String> entry : valueMap.entrySet())
            {
                String renrevikID = entry.getKey();
                String jiraName = entry.getValue();
                
                Option newOption = optionsManager.createOption(fieldConfig, 0L, 0L, jiraName);
                idMapping.put(renrevikID, newOption.getOptionId());
                bListChanged = true;
            }
            
            // At this point we have the mapping set up correctly for existing values (and fields are correctly named)
            // Then we need to sort the entire thing.
            
            // To refresh
            options = optionsManager.getOptions(fieldConfig);

            
            // The list was reloaded above so that newly created options can be found by ID.
            // Position i in the message becomes sequence i, and for a duplicated Renrevik ID the
            // later position wins.
            int nOptions = values.size();
            
            for(long i = 0; i < nOptions; i++)
            {
                DropListItem item = values.get((int)i);
                Long optionID = idMapping.get(item.renrevikID);
                Option option = options.getOptionById(optionID);

                if (option != null && option.getSequence() != i)
                {
                    option.setSequence(i);
                    bListChanged = true;
                }
            }

            if (bListChanged)
            {
                // All root options are written back in one call once any change was seen.
                this.optionsManager.updateOptions(options.getRootOptions()); 
            }

            // Serialize the new mapping
            StringBuilder builder = new StringBuilder();
            // idMapping is a TreeMap, so entries are written in string order of Renrevik ID, e.g.
            // "10" before "9"; the reader puts them into maps, so order does not matter.
            for(Map.Entry<String, Long> entry : idMapping.entrySet())
            {
                if (builder.length() != 0)
                    builder.append(',');
                builder.append(entry.getKey());
                builder.append('=');
                builder.append(entry.getValue());
            }

            
            // Assign the new drop down mapping to this field
            setDropListMapping(column, builder.toString());

            // Ok, the current field now has a proper mapping, with correct sorting and new values have been created as well

            // To refresh
            options = optionsManager.getOptions(fieldConfig);

            // Perform default handling
            boolean bSetDefault = false;
            Object oldValue = null;
            Object defaultValue = null;
            
            RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(field.getCustomFieldType());

            // "defaultValue" must be present in the message; an empty string clears the default.
            String defaultValueIn = message.f_GetValue("defaultValue");
            
            // Only single and multi select fields get a default here; other field types keep
            // theirs.
            if (safeGet(customFieldType) instanceof SelectCFType)
            {
                bSetDefault = true;
                if (!defaultValueIn.isEmpty())
                {
                    // With new select handling the default is the Option whose value equals the
                    // text, or null when none matches; the older handling stores the text itself.
                    if ( bNewSelectHandling )
                        defaultValue = options.getOptionForValue(defaultValueIn, null);
                    else
                        defaultValue = defaultValueIn;
                }
                oldValue = field.getCustomFieldType().getDefaultValue(fieldConfig);
            }
            else if (safeGet(customFieldType) instanceof MultiSelectCFType)
            {
                bSetDefault = true;

                if (!defaultValueIn.isEmpty())
                {
                    if ( bNewSelectHandling )
                    {
                        List<Option> selected = new ArrayList<Option>();
                        // Multi-select defaults are ';'-separated option values; unknown names are
                        // dropped under new handling but kept under the older one.
                        for (String optionValue : defaultValueIn.split(";"))
                        {
                            Option toAdd = options.getOptionForValue(optionValue, null);
                            if ( toAdd != null )
                                selected.add(toAdd);
                        }
                        defaultValue = selected;
                    }
                    else
                    {
                        Collection<String> selected = new ArrayList<String>();
                        for (String optionValue : defaultValueIn.split(";"))
                        {
                            selected.add(optionValue);
                        }
                        defaultValue = selected;
                    }
                }

                // An empty old default stays null, so clearing an already empty default is not
                // treated as a change.
                Collection<Object> oldValueTyped = (Collection<Object>)field.getCustomFieldType().getDefaultValue(fieldConfig);
                if (oldValueTyped != null && !oldValueTyped.isEmpty())
                    oldValue = oldValueTyped;
            }
            
            if (bSetDefault && !safeEquals(oldValue, defaultValue))
            {
                // The expected-config-change window is opened at most once and closed in finally;
                // bChanged records whether it was opened and is sent back as "changed".
                if (!bChanged && connection != null)
                    bChanged = connection.f_BeginExpectedConfigChange();
                field.getCustomFieldType().setDefaultValue(fieldConfig, defaultValue);
            }                

            // The reply lists the reloaded options in config order, each with its ID and value.
            RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;populateDropDown");
            RenrevikServiceImpl.RenrevikMessage retVector = ret.f_CreateChild("return");
            int iIndex = 0;
            iter = options.iterator();
            while (iter.hasNext())
            {
                Option option = iter.next();
                RenrevikServiceImpl.RenrevikMessage retOption = retVector.f_CreateChild(Integer.toString(iIndex));
                retOption.f_SetValue("id", Long.toString(option.getOptionId()));
                retOption.f_SetValue("name", option.getValue());
                iIndex++;
            }
            retVector.f_SetValue("numEntries", Integer.toString(iIndex));
            retVector.f_SetValue("changed", bChanged?"1":"0");
            
            return ret;
        } finally
        {
            // Only this field's cache entries are rebuilt, and only when the option list changed.
            if (bListChanged && field != null)
                updateFieldCacheForField(field);
            if (bChanged && connection != null)
                connection.f_EndExpectedConfigChange();
        }
    }


	/**
	 * Sends 100000 numbered test messages directly on the connection, then returns an empty
	 * response; a connection must be set.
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

	

	/**
	 * Returns the stored settings text, or an empty string when none is stored, together with the
	 * Jira base URL.
	 */
	public RenrevikMessage getIntegrationSettings(RenrevikMessage message) throws Exception
	{
		
		PropertySet propertySet = propertiesManager.getPropertySet();
		String key = "se.renrevik.JIRAIntegrationSupportSettings";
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

	/**
	 * Stores the settings text sent by Renrevik whole, for getIntegrationSettings to return.
	 */
	public RenrevikMessage setIntegrationSettings(RenrevikMessage message) throws Exception
	{
		PropertySet propertySet = propertiesManager.getPropertySet();
		String key = "se.renrevik.JIRAIntegrationSupportSettings";
		String data = message.f_GetValue("settings");

		if(propertySet.exists(key))
			propertySet.remove(key);
		propertySet.setText(key, data);

		RenrevikMessage ret = new RenrevikMessage("response;setIntegrationSettings");
		return ret;
	}

	/**
	 * Starts a full update: fresh touched and retained sets make issueMapped record every mapping
	 * until deleteOrphanedIssues consumes and clears them. Calling it again discards anything
	 * recorded so far.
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

	/**
	 * Creates or reuses one field per child of "columns", keyed by Renrevik key, and returns their
	 * IDs, the IDs of created or recreated fields under "changed", and the marker field ID. The
	 * field cache is rebuilt afterwards so new select options are known.
	 */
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
			// Passing a null description keeps existing descriptions and gives new fields an empty
			// one.
			String id = createRenrevikColumn(renrevikKey, columnData.f_GetValue("name"), columnData.f_GetValue("preferredfield"),
					columnData.f_GetValue("fieldtype"), columnData.f_GetValue("searchtype"), columnData.f_GetValue("renderer"), retCreate, null).getId();

			// The last column with an "isStartDate" child becomes the start-date column; a later
			// call without one keeps the previous value.
			if(columnData.f_HasChild("isStartDate"))
				startDateColumn = id;

			if(retCreate.bUpdated)
			{
				retChanged.f_CreateChild(id);
			}

			retColumns.f_SetValue(renrevikKey, id);
		}
		retData.f_SetValue("renrevikChangedField", renrevikChangedFromRenrevik.getId());

		updateFieldCache();

		return ret;
	}

	/**
	 * Lists every custom field as consecutive children with name and ID; no numEntries is written.
	 */
	public RenrevikMessage getCustomFields(RenrevikMessage message) throws RemoteException
	{
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();

		RenrevikMessage ret = new RenrevikMessage("response;getCustomFields");
		RenrevikMessage retVector = ret.f_CreateChild("return");

		int iIndex = 0;
		for(CustomField field : fields)
		{
			RenrevikMessage fieldRet = retVector.f_CreateChild(Integer.toString(iIndex));
			fieldRet.f_SetValue("name",  field.getName());
			fieldRet.f_SetValue("id",  field.getId());

			iIndex++;
		}

		return ret;
	}

	/**
	 * Sets value only when it differs from the current one and reports whether it did, so callers
	 * can skip updateIssue when nothing changed.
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
	 * Reads and parses the internal field. Data written for another key, as after a move or
	 * rename, is replaced by fresh data for the current key that keeps only the extra assignees,
	 * so createdInJira then reads true. Missing or unreadable data also gives fresh data.
	 */
	public RenrevikInternalData getIssueInternalData(Issue issue)
	{
 		Object internalData = issue.getCustomFieldValue(renrevikInternalID);
		if (internalData != null && internalData instanceof String)
		{
			try
			{
				RenrevikInternalData ret = RenrevikInternalData.parse((String)internalData);
				if(safeEquals(ret.taskID, issue.getKey()) || safeEquals(ret.taskID, "uncreated"))
				{
					return ret;
				}
				else
				{
					/* Internal data was stored with this issue but the TaskID is invalid, it probably means the issue has been renamed */
					RenrevikInternalData newRet = new RenrevikInternalData(issue.getKey());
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
	 * Rewrites both per-issue Renrevik fields whose task ID equals oldIssueKey to newIssueKey, on
	 * the issue loaded under the new key, and saves once. The persistent field is not touched, and
	 * failures are swallowed.
	 */
	public void renameIssueInternalData(Issue issue, String oldIssueKey, String newIssueKey)
	{
		boolean bChanged = false;
		MutableIssue mutableIssue = null; // be lazy
 		Object internalData = issue.getCustomFieldValue(renrevikInternalID);
		if (internalData != null && internalData instanceof String)
		{
			try
			{
				RenrevikInternalData ret = RenrevikInternalData.parse((String)internalData);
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

 		Object perProjectInternalData = issue.getCustomFieldValue(renrevikPerProjectInternalID);
		if (perProjectInternalData != null && perProjectInternalData instanceof String)
		{
			try
			{
				RenrevikPerProjectInternalData ret = RenrevikPerProjectInternalData.parse((String)perProjectInternalData);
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
				// A null user and DO_NOT_DISPATCH mean the rename produces no issue event for
				// Renrevik.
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


	/**
	 * Returns stored per-project data only when written for this key or still "uncreated";
	 * otherwise empty data for this key, so mappings stored under another key are dropped on the
	 * next write.
	 */
	public RenrevikPerProjectInternalData getIssuePerProjectInternalData(Issue issue)
	{
 		Object internalData = issue.getCustomFieldValue(renrevikPerProjectInternalID);
		if (internalData != null && internalData instanceof String)
		{
			try
			{
				RenrevikPerProjectInternalData ret = RenrevikPerProjectInternalData.parse((String)internalData);
				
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
	 * Unlike the per-project reader, no task ID check is made, so persistent data survives key
	 * changes; unreadable data gives an empty record with an empty task ID.
	 */
	public RenrevikPerProjectInternalData getIssuePersistantPerProjectInternalData(Issue issue)
	{
 		Object internalData = issue.getCustomFieldValue(renrevikPersistantPerProjectInternalID);
		if (internalData != null && internalData instanceof String)
		{
			try
			{
				RenrevikPerProjectInternalData ret = RenrevikPerProjectInternalData.parse((String)internalData);
				
				return ret;
			}
			catch(Throwable e)
			{
				
			}
		}

		return new RenrevikPerProjectInternalData("");
	}
	

	/**
	 * True when the issue has any entry for the host, even an empty one.
	 */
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

	/**
	 * True only while deleteOrphanedIssues runs; its finally block resets it.
	 */
	public boolean bDeletingOrphanedIssues = false;
	/**
	 * Milliseconds deleteOrphanedIssues sleeps after its search before taking the lock; zero skips
	 * the pause.
	 */
	public int deleteOrphanedIssuesSleepAmount = 0;

	/**
	 * If the attachment directory path is a plain file, it is renamed with a ".could_not_delete"
	 * suffix before the issue is deleted; a real directory is left alone.
	 */
	private void renameIssueAttachmentDirFile(Issue _issue) throws Exception
	{
		File attachmentDir = versionSpecific.getAttachmentDirectory(_issue);
		if(attachmentDir.exists() && attachmentDir.isFile())
		{
			File targetFile = new File(attachmentDir.getAbsolutePath() + ".could_not_delete");
			attachmentDir.renameTo(targetFile);
		}
	}

	/**
	 * Ends a full update: removes mapped custom fields not claimed this run, deletes tagged
	 * versions not used this run, trims per-project mappings to the projects touched this run, and
	 * deletes Renrevik-created issues left without mappings or not retained. Hosts in
	 * "skipRenrevikServers" keep their mappings. initFullUpdate must have run first, since the
	 * touched and retained sets are read here.
	 */
	public RenrevikMessage deleteOrphanedIssues(RenrevikMessage message) throws Exception 
	{
		bDeletingOrphanedIssues = true;
		try
		{
			List<CustomField> fields = customFieldManager.getCustomFieldObjects();
			
			boolean bChanged = false;
			for(CustomField field : fields )
			{
				String id = field.getId();
				// Fields claimed by createRenrevikColumn since construction are kept, which
				// includes the internal fields created in the constructor.
				if(m_UsedColumns.contains(id))
					continue;
	
				if(getDropListMappingJira(id) != null)
				{
					removeDropListMappingJira(id);
				}
				// Only fields with a column mapping are deleted; other fields survive, losing only
				// a drop-list mapping if they had one.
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
	
	    	// Matches issues whose per-project field is not empty or text-matches "0", using the
	    	// field's numeric ID.
	    	String searchString = "cf[" + renrevikPerProjectInternalID.getIdAsLong() + "] is not empty or cf[" + renrevikPerProjectInternalID.getIdAsLong() + "] ~ \"0\"";
	    	// get those issues 
	
	    	JqlQueryParser jql = new DefaultJqlQueryParser();
			
	    	TreeSet<String> excludehosts = new TreeSet<String>();
	    	RenrevikMessage skipServers = message.f_GetChild("skipRenrevikServers");
	    	int nExcludeHosts = Integer.parseInt(skipServers.f_GetValue("numEntries"));
	    	// Excluded hosts are numbered children "0" to numEntries-1.
	    	for(int i = 0; i < nExcludeHosts; i++)
	    	{
	    		excludehosts.add(skipServers.f_GetValue(Integer.toString(i)));
	    	}
	
	    	Query q = jql.parseQuery(searchString);
			// The search runs as the integration user with no paging limit.
			SearchResults sr = searchProvider.search(q, safeGet(user), PagerFilter.getUnlimitedFilter());
			
			List<Issue> issues = sr.getIssues();
			if(deleteOrphanedIssuesSleepAmount != 0)
				Thread.sleep(deleteOrphanedIssuesSleepAmount);
			// The lock is held for the whole pass, so issueMapped cannot record new mappings while
			// they are being compared.
			synchronized(m_TouchedIssuesLock)
			{
			
				for(Issue imutableIssue : issues)
				{
					String issueID = imutableIssue.getKey();
					// Each hit is reloaded as a mutable issue by ID; an issue gone meanwhile is
					// skipped.
					MutableIssue issue = issueManager.getIssueObject(imutableIssue.getId());
					if(issue != null)
					{
						{
							boolean bChanged1 = false;
							RenrevikPerProjectInternalData internalData = getIssuePerProjectInternalData(issue);
							RenrevikPerProjectInternalData newInternalData = new RenrevikPerProjectInternalData(issue.getKey());
							
							// Example: stored hostA has projects 5 and 7, and this key was touched
							// for hostA project 5 only; hostA is rewritten with project 5 alone. A
							// host with nothing touched disappears entirely.
							for(Map.Entry<String, Map<Integer, RenrevikPerProjectInternalDataNode> > hostData : internalData.hostData.entrySet())
							{
								String hostString = hostData.getKey();
								
								Map<String, Set<Integer> > touchedHost = m_TouchedIssues.get(hostString);
								Set<Integer> touchedIssue = null;
								if(touchedHost != null)
									touchedIssue = touchedHost.get(issueID);
								boolean bHasExclude = excludehosts.contains(hostString);
								// Excluded hosts are copied over unchanged.
								if(bHasExclude)
								{
									newInternalData.hostData.put(hostString, hostData.getValue());
								}
								else
								{	
									Map<Integer, RenrevikPerProjectInternalDataNode> newHostData = new TreeMap<Integer, RenrevikPerProjectInternalDataNode>();
									for(Map.Entry<Integer, RenrevikPerProjectInternalDataNode> projectData : hostData.getValue().entrySet())
									{
										if(touchedIssue == null || !touchedIssue.contains(projectData.getKey()))
										{
											bChanged1 = true;
										}
										else
										{
											newHostData.put(projectData.getKey(), projectData.getValue());
										}
									}
									if(!newHostData.isEmpty())
										newInternalData.hostData.put(hostString, newHostData);
									else
										bChanged1 = true;
								}
							}
							if(bChanged1)
							{
								setIssuePerProjectInternalData(issue, newInternalData);
								// Saved as the integration user with ISSUE_UPDATED, so the change
								// produces an issue event.
								issueManager.updateIssue(safeGet(user), issue, EventDispatchOption.ISSUE_UPDATED, false);
							}
							// Deletion needs either no host left or the key missing from the
							// retained set, and in both cases the issue must have been created
							// from Renrevik.
							if(newInternalData.hostData.isEmpty() || !m_RetainedIssues.contains(issueID))
							{
								RenrevikInternalData issueInternalData = getIssueInternalData(issue);
								if(!issueInternalData.createdInJira)
								{
									// Cached attachment handles are closed first, then the
									// attachment path is prepared and the issue deleted.
									clearAttachmentFileCache();
									renameIssueAttachmentDirFile(issue);
									versionSpecific.deleteIssue(user, issue, EventDispatchOption.ISSUE_DELETED, false);
								}
								
							}
							
						}
					}
				}
				// Tracking ends here, so issueMapped records nothing until the next
				// initFullUpdate.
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

	/**
	 * Builds an integration from "configuration" and stores it under host, port, database GUID and
	 * project ID, replacing one with the same key. "jiraprojects" is ';'-separated, and maxissues
	 * and minissues must be integers. The current integration user is handed to the integration.
	 */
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

		
		String[] jiraprojects = jps.split(";");

		RenrevikIntegrationConfigKey integrationKey = new RenrevikIntegrationConfigKey(host, port, databaseGUID, projectID);
		RenrevikIntegration newIntegration = new RenrevikIntegration(this, integrationKey, fullRenrevikHost, jiraprojects, filterID, user, Integer.parseInt(maxIssues), Integer.parseInt(minIssues));
		
		m_integrations.put(integrationKey, newIntegration);

		RenrevikMessage ret = new RenrevikMessage("response;setRenrevikServer");
		return ret;
	}

	/**
	 * Asks the connection to start its configuration detector; without a connection it only
	 * replies.
	 */
	public RenrevikMessage startConfigDetector(RenrevikMessage message) throws Exception
	{
		if(connection != null)
			connection.startConfigDetector();

		RenrevikMessage ret = new RenrevikMessage("response;startConfigDetector");
		return ret;
	}

	/**
	 * Lists users assignable in the project given by "projectKey" as consecutive children with
	 * email, name and full name; a null collection gives zero entries.
	 */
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

		retVector.f_SetValue("numEntries", Integer.toString(iUser));
		return ret;
	}
	/**
	 * Describes every searchable field for column setup, sorted by ID: its type and, for
	 * select-like fields, the options per configuration scheme. Version fields add a second
	 * "Archived" entry. With a non-null message, fields that already have a column mapping are
	 * left out.
	 */
	public RenrevikServiceImpl.RenrevikMessage getAllSearchableFields(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;getAllSearchableFields");
		RenrevikServiceImpl.RenrevikMessage retVector = ret.f_CreateChild("return");
		Set<SearchableField> allFields = versionSpecific.getAllSearchableFields();
		TreeMap<String,SearchableField> sortedFields = new TreeMap<String,SearchableField>();
		// The TreeMap sorts by ID and keeps the last field for a repeated ID.
		for (SearchableField field : allFields)
			sortedFields.put(field.getId(), field);
		
		int iField = 0;
		for (Map.Entry<String,SearchableField> fieldIter : sortedFields.entrySet())
		{
			SearchableField field = fieldIter.getValue();
			String extraFieldName = null, extraFieldID = null;
			
			// Internal field to skip.
			if (field instanceof CustomField)
			{
				CustomField cfield = (CustomField) field;
				RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(cfield.getCustomFieldType());
				String typeName = safeGet(customFieldType).getClass().getName();
				if (typeName.equals("com.atlassian.greenhopper.customfield.rank.RankCFType") || 
					typeName.equals("com.pyxis.greenhopper.jira.customfields.RankingCFType") ||
					typeName.equals("com.atlassian.jira.toolkit.customfield.DaysLastCommented") ||
					typeName.equals("com.atlassian.jira.toolkit.customfield.VelocityDefaultTextCFType") ||
					typeName.equals("com.atlassian.jira.toolkit.customfield.DefaultTextCFType") ||
					typeName.equals("com.atlassian.jira.ext.charting.field.TimeInStatusCFType")
					) // Exclude the GreenHopper rank fields and other toolkit/charting fields.
					continue;
			}
			
			// iExtraField normally runs once with 0 and ends at 2. A version field sets it to -1,
			// so the step makes it 1 and a second pass emits the "Archived" entry from
			// extraFieldID and extraFieldName; in that pass the test against 0 fails, so no third
			// pass follows.
			for (int iExtraField = 0; iExtraField < 2; iExtraField += 2) // First pass for the field itself, a second pass for the "archived" info field when requested
			{
				String id = field.getId();
				// message is only tested for null here; with null, mapped fields are listed too.
				if (message != null && this.getColumnMappingJira(id) != null)
					continue; // Exclude fields that are already mapped
				// Hard-coded exclusions
				if (id.equals("security") || 
					id.equals("workratio") || 
					id.equals("comment") || 
					id.equals("project") ||
					id.equals("issuetype") ||
					id.equals("updated") ||
					id.equals("timetracking") ||
					id.equals("worklog") ||
					id.equals("issuelinks"))
					{}
				else
				{
					RenrevikServiceImpl.RenrevikMessage outField = retVector.f_CreateChild(Integer.toString(iField));
					iField++;
					
					if (iExtraField != 0)
					{
						outField.f_SetValue("id", extraFieldID);
						outField.f_SetValue("name", extraFieldName);
					}
					else
					{
						String name = field.getName();
						outField.f_SetValue("id", id);
						outField.f_SetValue("name", name);
					}
					
					if (id.equals("priority"))
					{
						// Priority and resolution are presented as select fields whose items are
						// the Jira constants, with constant IDs as item IDs.
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:select");
						RenrevikServiceImpl.RenrevikMessage outDropItems = outField.f_CreateChild("dropListItems");
						int iDropItem = 0;
						Collection<Priority> priorities = constantsManager.getPriorityObjects();
						for (Priority priority: priorities)
						{
							RenrevikServiceImpl.RenrevikMessage outItem = outDropItems.f_CreateChild(Integer.toString(iDropItem));
							outItem.f_SetValue("id", priority.getId());
							outItem.f_SetValue("name", priority.getName());
							++iDropItem;
						}
						outDropItems.f_SetValue("numEntries", Integer.toString(iDropItem));
					}
					else if (id.equals("resolution"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:select");
						RenrevikServiceImpl.RenrevikMessage outDropItems = outField.f_CreateChild("dropListItems");
						int iDropItem = 0;
						Collection<Resolution> resolutions = constantsManager.getResolutionObjects();
						for (Resolution resolution: resolutions)
						{
							RenrevikServiceImpl.RenrevikMessage outItem = outDropItems.f_CreateChild(Integer.toString(iDropItem));
							outItem.f_SetValue("id", resolution.getId());
							outItem.f_SetValue("name", resolution.getName());
							++iDropItem;
						}
						outDropItems.f_SetValue("numEntries", Integer.toString(iDropItem));
					}
					else if (id.equals("duedate"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datepicker");
					}
					else if (id.equals("created"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datetime");
					}
					else if (id.equals("updated"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datetime");
					}
					else if (id.equals("resolutiondate"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datetime");
					}
					else if (id.equals("versions") || id.equals("fixVersions"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:multiversion");
						
						if (iExtraField == 0)
							iExtraField = -1;
						extraFieldName = "Archived " + field.getName();
						extraFieldID = id + "Archived";
					}
					else if (id.equals("components"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:multiselect");
					}
					else if (id.equals("labels"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:textarea");
					}
					else if (id.equals("environment"))
					{
						outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:textarea");
					}
					else if (field instanceof CustomField)
					{
						CustomField cfield = (CustomField) field;
						RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(cfield.getCustomFieldType());
						
						String typeKey = safeGet(customFieldType).getKey();
						// A type with an empty key is identified by its class name instead.
						if (typeKey.equals(""))
							typeKey = safeGet(customFieldType).getClass().getName();
						outField.f_SetValue("type", typeKey);
						
						List<FieldConfigScheme> configSchemes = cfield.getConfigurationSchemes();
						
						// One "schemes" child per configuration scheme, numbered from 0; global
						// schemes are named "Global".
						RenrevikServiceImpl.RenrevikMessage outSchemes = outField.f_CreateChild("schemes");
						int iScheme = 0;
						for (FieldConfigScheme scheme: configSchemes)
						{
							String schemeName = scheme.getName();
							RenrevikServiceImpl.RenrevikMessage outScheme = outSchemes.f_CreateChild(Integer.toString(iScheme));
							
							boolean bIsGlobalScheme = scheme.isGlobal(); 
							if (bIsGlobalScheme)
								schemeName = "Global";
							outScheme.f_SetValue("name", schemeName);
							
							StringBuilder builder = new StringBuilder();
							// projects is a ';'-joined list of project keys and issuetypes a
							// ';'-joined list of issue type IDs, with null types skipped.
							List<Project> assocProjects = versionSpecific.getSchemeAssociatedProjects(scheme);
							boolean bFirst = true;
							for (Project proj: assocProjects)
							{
								if (bFirst)
									bFirst = false;
								else 
									builder.append(";");
								builder.append(proj.getKey());
							}
							outScheme.f_SetValue("projects", builder.toString());
							
							StringBuilder issueTypesBuilder = new StringBuilder();
							Collection<IssueType> issueTypes = versionSpecific.getAssociatedIssueTypes(scheme);
							if (issueTypes != null)
							{
								boolean bFirstIssueType = true;
								for (IssueType type: issueTypes)
								{
									if (type != null)
									{
										if (bFirstIssueType)
											bFirstIssueType = false;
										else
											issueTypesBuilder.append(";");
										issueTypesBuilder.append(type.getId());
									}
								}
							}
							outScheme.f_SetValue("issuetypes", issueTypesBuilder.toString());
							
							// Each scheme is read through its single config for the default value
							// and options.
							FieldConfig fieldConfig = scheme.getOneAndOnlyConfig();
							Object defaultValue = safeGet(customFieldType).getDefaultValue(fieldConfig);
							if (defaultValue != null)
							{
								// Exclude the default value of "EpicColorCFType"
								String fieldTypeName = safeGet(customFieldType).getClass().getName();
								if (fieldTypeName.equals("com.atlassian.greenhopper.customfield.epiccolor.EpicColorCFType"))
									defaultValue = null;
							}
							Options options = optionsManager.getOptions(fieldConfig);
							// Non-select types map to fixed type strings and get no option list;
							// select, multi-select and cascading types list their options.
							if (!(safeGet(customFieldType) instanceof MultiSelectCFType || 
								 safeGet(customFieldType) instanceof SelectCFType ||
								 safeGet(customFieldType) instanceof CascadingSelectCFType)
								)
							{
								if (safeGet(customFieldType) instanceof ProjectCFType)
								{
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:project");
									
									// Project fields list every project as an item, keyed by
									// project ID.
									List<Project> projects = projectManager.getProjectObjects();
									if (!projects.isEmpty())
									{
										RenrevikServiceImpl.RenrevikMessage outDropItems = outScheme.f_CreateChild("dropListItems");
										int iDropItem = 0;
										for (Project project : projects)
										{
											RenrevikServiceImpl.RenrevikMessage outItem = outDropItems.f_CreateChild(Integer.toString(iDropItem));
											outItem.f_SetValue("id", Long.toString(project.getId()));
											outItem.f_SetValue("name", project.getName());
											++iDropItem;
										}
										outDropItems.f_SetValue("numEntries", Integer.toString(iDropItem));
									}
								}
								else if (safeGet(customFieldType) instanceof VersionCFType)
								{
									if (safeGet(customFieldType).getClass().getName().equals("com.pyxis.greenhopper.jira.customfields.ReleasedVersionHistoryCFType"))
									{
										outField.f_SetValue("readonly", "1"); // Setting the field to readonly.
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:multiversion");
									}
									else if (versionSpecific.isMultiSelectVersionCFType(customFieldType))
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:multiversion");
									else
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:version");
									
									// Version custom fields get the extra "Archived" entry just
									// like the built-in version fields.
									if (iExtraField == 0)
										iExtraField = -1;
									extraFieldName = "Archived " + field.getName();
									extraFieldID = id + "Archived";
								}
								else if (safeGet(customFieldType) instanceof DateCFType)
								{
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datepicker");
									// A date default of "now" is sent as the DatePickerConverter
									// marker instead of a date.
									if (((DateCFType)safeGet(customFieldType)).isUseNow(fieldConfig))
										defaultValue = DatePickerConverter.USE_NOW_DATE;
								}
								else if (safeGet(customFieldType) instanceof DateTimeCFType)
								{
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datetime");
									if (((DateTimeCFType)safeGet(customFieldType)).isUseNow(fieldConfig))
										defaultValue = DatePickerConverter.USE_NOW_DATE;
								}
								else if (safeGet(customFieldType).getClass().getName().equals("com.atlassian.jirafisheyeplugin.perforce.customfields.JobCheckboxCFType"))
								{
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:boolean");
								}
								else if (safeGet(customFieldType) instanceof CalculatedCFType)
								{
									// Calculated types are marked readonly; the known toolkit
									// types report a concrete type and all others "calculated".
									outField.f_SetValue("readonly", "1"); // Setting the field to readonly. 
									
									if (safeGet(customFieldType).getClass().getName().equals("com.atlassian.jira.toolkit.customfield.LastCommentedByUserCFType"))
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:boolean");
									else if (safeGet(customFieldType).getClass().getName().equals("com.atlassian.jira.toolkit.customfield.CommentCountCFType"))
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:integer");
									else if (safeGet(customFieldType).getClass().getName().equals("com.atlassian.jira.toolkit.customfield.AttachmentCountCFType"))
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:integer");
									else if (safeGet(customFieldType).getClass().getName().equals("com.atlassian.jira.toolkit.customfield.OriginalEstimateCFType"))
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:float");
									else
										outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:calculated");
								}
							}
							else
							{
								if (safeGet(customFieldType) instanceof MultiSelectCFType)
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:multiselect");
								else if (safeGet(customFieldType) instanceof CascadingSelectCFType)
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect");
								else if (safeGet(customFieldType) instanceof SelectCFType)
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:select");
								RenrevikServiceImpl.RenrevikMessage outDropItems = outScheme.f_CreateChild("dropListItems");
								int iDropItem = 0;
								if (options != null && !options.isEmpty())
								{
									for (Iterator i = options.iterator(); i.hasNext(); ) {
										Option option = (Option)i.next();
										RenrevikServiceImpl.RenrevikMessage outItem = outDropItems.f_CreateChild(Integer.toString(iDropItem));
										outItem.f_SetValue("id", Long.toString(option.getOptionId()));
										outItem.f_SetValue("name", option.getValue());
										// Cascading options also list their child options under
										// dropListSubItems with their own count.
										if (safeGet(customFieldType) instanceof CascadingSelectCFType)
										{
											List<Option> subOptions = option.getChildOptions();
											RenrevikServiceImpl.RenrevikMessage outDropSubItems = outItem.f_CreateChild("dropListSubItems");
											int iDropSubItems = 0;
											if (subOptions != null && !subOptions.isEmpty())
											{
												for (Iterator<Option> subOptionIterator = subOptions.iterator(); subOptionIterator.hasNext(); ) {
													Option subOption = subOptionIterator.next();
													RenrevikServiceImpl.RenrevikMessage outDropSubItem = outDropSubItems.f_CreateChild(Integer.toString(iDropSubItems));
													outDropSubItem.f_SetValue("id", Long.toString(subOption.getOptionId()));
													outDropSubItem.f_SetValue("name", subOption.getValue());
													
													++iDropSubItems;
												}
											}
											outDropSubItems.f_SetValue("numEntries", Integer.toString(iDropSubItems));
										}
										
										++iDropItem;
									}
								}
								outDropItems.f_SetValue("numEntries", Integer.toString(iDropItem));
							}
							// Defaults are sent as their toString text.
							if (defaultValue != null)
								outScheme.f_SetValue("defaultValue", defaultValue.toString());
							
							++iScheme;
						}
						outSchemes.f_SetValue("numEntries", Integer.toString(iScheme));
					}
				}
			}
		}

		retVector.f_SetValue("numEntries", Integer.toString(iField));
		
		return ret;
	}
	
	public List<Project> getAllProjects()
	{
		return projectManager.getProjectObjects();
	}
	/**
	 * The argument goes to getProjectObjByKey, so it must be a project key.
	 */
	public Project getProject(String projectID) 
	{
		return projectManager.getProjectObjByKey(projectID);
	}
	
	
	/**
	 * Returns the union of members of the ';'-separated groups in "name", each name trimmed; a
	 * user in several groups is listed once, and missing groups are skipped.
	 */
	public RenrevikServiceImpl.RenrevikMessage getGroup(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		String name = message.f_GetValue("name");
		
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;getGroup");
		RenrevikServiceImpl.RenrevikMessage retGroup = ret.f_CreateChild("return");
		String[] groups = name.split(";");
		if (groups != null)
		{
			retGroup.f_SetValue("name", name);
			RenrevikServiceImpl.RenrevikMessage members = retGroup.f_CreateChild("users");
			Set<String> addedUsers = new TreeSet<String>();
			int iIndex = 0;
			for (String groupName : groups)
			{
				groupName = groupName.trim();
				RenrevikVersionSpecificImp.Group group = userManager.getGroup(groupName);
				if (group != null)
				{
					Collection<RenrevikVersionSpecificImp.User> users = versionSpecific.getGroupUsers(group);
					for (RenrevikVersionSpecificImp.User user : users)
					{
						String userName = safeGet(user).getName();
						if (!addedUsers.contains(userName))
						{
							addedUsers.add(userName);
							RenrevikServiceImpl.RenrevikMessage member = members.f_CreateChild(Integer.toString(iIndex));
							member.f_SetValue("name", userName);
							member.f_SetValue("fullname", versionSpecific.getUserFullName(user));
							member.f_SetValue("email", versionSpecific.getUserEmail(user));
							++iIndex;
						}
					}
				}
			}
			members.f_SetValue("numEntries", Integer.toString(iIndex));
		}
		
		return ret;
	}

	/**
	 * Builds a filter search on name only, matching in OR text mode.
	 */
	private SharedEntitySearchParameters buildSearchParameters(String name)
	{
        SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder();
        builder.setName(name);
        builder.setDescription(null);
        builder.setUserName(null);
        builder.setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.OR);
        return builder.toSearchParameters();
    }

	/*
	 * Jira-facing operations for Renrevik: listing filters, issue types, workflows,
	 * resolutions, versions, components and available actions, plus workflow
	 * transition checks.
	 */
	
	public RenrevikMessage getFilters(RenrevikMessage message) throws Exception
	{
		//Load the filters
		RenrevikVersionSpecificImp.User user = getIntegrationUser();
        // Filters visible to the integration user are written into the reply by the
        // version-specific consumer.
        RenrevikMessage ret = new RenrevikMessage("response;getFilters");
        RenrevikMessage retVector = ret.f_CreateChild("return");
        
        // A null message or an empty "search" value searches with a null name.
        String name = message == null ? "" : message.f_GetValue("search");
        if(name.isEmpty())
        {
        	name = null;
        }
        

    	SharedEntitySearchParameters parameters = buildSearchParameters(name);
    	
    	// Pages of 99 results are fetched from page 0, then 1, 2 and so on while the last page
    	// reports more results.
    	SharedEntitySearchResult<SearchRequest> results = searchRequestManager.search(parameters, versionSpecific.getApplicationUser(user), 0, 99);
    	RenrevikVersionSpecificImp.SearchRequestConsumer consumer = versionSpecific.new SearchRequestConsumer(retVector);
    	results.foreach(consumer);
    	int iPage = 1;
    	while(results.hasMoreResults())
    	{
    		results = searchRequestManager.search(parameters, versionSpecific.getApplicationUser(user), iPage, 99);
    		results.foreach(consumer);
    		++iPage;
    	}
    	    	
        return ret;
	}
	
	/**
	 * Lists the issue types of the project in "projectKey" with ID, name, subtask flag and, when
	 * found, the workflow for that project and type; an unknown key yields zero entries.
	 */
	public RenrevikMessage getIssueTypes(RenrevikMessage message) throws Exception
	{
        RenrevikMessage ret = new RenrevikMessage("response;getIssueTypes");
        RenrevikMessage retVector = ret.f_CreateChild("return");
        
        Project project = projectManager.getProjectObjByKey(message.f_GetValue("projectKey"));
        int iIssueType = 0;
        if(project != null)
        {
			Collection<IssueType> issueTypes = issueTypeSchemeManager.getIssueTypesForProject(project);
			
			for(IssueType issueType : issueTypes)
			{
				RenrevikMessage outIssue = retVector.f_CreateChild(Integer.toString(iIssueType));
				outIssue.f_SetValue("id", issueType.getId());
				outIssue.f_SetValue("name", issueType.getName());
				outIssue.f_SetValue("issubtask", String.valueOf(issueType.isSubTask()));
				
				JiraWorkflow newWorkflow = workflowManager.getWorkflow(project.getId(), issueType.getId());
				if(newWorkflow != null)
	        	{
	        		outIssue.f_SetValue("workflow", newWorkflow.getName());
	        	}
				
				
				iIssueType++;
			}
        }
        
       
        retVector.f_SetValue("numEntries", Integer.toString(iIssueType));
        
        return ret;
	}
	
	/**
	 * Joins with ';' and no trailing separator; an empty collection gives an empty string.
	 */
	String collectionToString(Collection<String> strings)
	{
		StringBuilder ret = new StringBuilder();
		
		for(String sub : strings)
		{
			if(ret.length() != 0)
			{
				ret.append(";");
			}
			
			ret.append(sub);
		}
		
		return ret.toString();
	}
	
	/**
	 * Scheme data per workflow as read by getWorkflows: name, ID, and the projects and issue types
	 * it covers.
	 */
	public static class WorkflowSchemeInfo
	{
		String				m_Name;
		String				m_ID;
		Collection<String>	m_Projects;
		Collection<String>	m_IssueTypes;
	}
	
	public boolean isSubTasksEnabled()
	{
		return subTaskManager.isSubTasksEnabled();
	} 
	
	/**
	 * Describes each active workflow under its own name: the schemes using it, description,
	 * descriptor name, mode, update time, all action names, and linked statuses keyed by status
	 * ID.
	 */
	public RenrevikMessage getWorkflows(RenrevikMessage message)
	{
        RenrevikMessage ret = new RenrevikMessage("response;getWorkflows");
        
        Collection<JiraWorkflow> workflows = versionSpecific.workflowManager.getActiveWorkflows();
        
        RenrevikMessage retVector = ret.f_CreateChild("return");
        {
            for(Iterator<JiraWorkflow> iter = workflows.iterator(); iter.hasNext(); )
            {
            	JiraWorkflow workflow = iter.next(); 
            	Map<Long, WorkflowSchemeInfo> schemes = versionSpecific.getSchemesFromWorkflow(workflow);
	            RenrevikMessage outWorkflow = retVector.f_CreateChild(workflow.getName());
	            {
	            	RenrevikMessage outSchemes = outWorkflow.f_CreateChild("schemes");
	            	
	    			for(Iterator<Map.Entry<Long, WorkflowSchemeInfo>> schemeIter = schemes.entrySet().iterator(); schemeIter.hasNext(); )
	    			{
	    				Map.Entry<Long, WorkflowSchemeInfo> schemeEntry = schemeIter.next();
	    				
	    				RenrevikMessage outScheme = outSchemes.f_CreateChild(schemeEntry.getKey().toString());
	    				{
	    					WorkflowSchemeInfo info = schemeEntry.getValue();
	    					outScheme.f_SetValue("name", info.m_Name);
		    				outScheme.f_SetValue("id", info.m_ID);
		    				outScheme.f_SetValue("projects", collectionToString(info.m_Projects));
		    				outScheme.f_SetValue("issueTypes", collectionToString(info.m_IssueTypes));
	    				}
	    			}
	    			
	            	outWorkflow.f_SetValue("description", workflow.getDescription());
	            	
	            	WorkflowDescriptor descriptor = workflow.getDescriptor();
	            	if(descriptor != null) outWorkflow.f_SetValue("descriptor", descriptor.getName());
	            	
	            	outWorkflow.f_SetValue("mode", workflow.getMode());
	            	
	            	Date updated = workflow.getUpdatedDate();
	            	// The update time is sent as milliseconds times 1000, the unit
	            	// generateIssueMessage also uses for history times.
	            	if(updated != null) outWorkflow.f_SetValue("updated", Long.toString(updated.getTime() * 1000));
	            	

	        		Collection<ActionDescriptor> allActions = workflow.getAllActions();
	        		
	        		RenrevikMessage outAllActions = outWorkflow.f_CreateChild("allActions");
	            	
	                int iAllAction = 0;
	                for(Iterator<ActionDescriptor> actionIter = allActions.iterator(); actionIter.hasNext(); )
	                {
	                	ActionDescriptor action = actionIter.next();
	                	
	                	RenrevikMessage outAction = outAllActions.f_CreateChild(Integer.toString(iAllAction));
	                	{
	                		// Action names are the child values, numbered from 0.
	                		outAction.m_Value = action.getName();
	                	}
	                	
	                	iAllAction++;
	                }
	                
	                outAllActions.f_SetValue("numEntries", Integer.toString(iAllAction));
	                
	        		
	        		
	                List<Status> linkedStatuses = workflow.getLinkedStatusObjects();
	                RenrevikMessage outLinkedStatuses = outWorkflow.f_CreateChild("linkedStatuses");

	                for(Iterator<Status> statusIter = linkedStatuses.iterator(); statusIter.hasNext(); )
	                {
	                	Status status = statusIter.next();
	                	
	                	RenrevikMessage outStatus = outLinkedStatuses.f_CreateChild(status.getId());
	                	{
	                		outStatus.f_SetValue("description", status.getDescription());
	                		outStatus.f_SetValue("name", status.getName());
	                		outStatus.f_SetValue("sequence", Long.toString(status.getSequence()));
	                	}
	                }
	            }
	                
        	}
        }
        return ret;
	}
	
	/**
	 * Resolutions keyed by ID with their names; no numEntries is written.
	 */
	public RenrevikMessage getResolutions(RenrevikMessage message)
	{
        RenrevikMessage ret = new RenrevikMessage("response;getResolutions");
        RenrevikMessage retVector = ret.f_CreateChild("return");
            
        Collection<Resolution> resolutions = constantsManager.getResolutionObjects();
        for(Resolution resolution : resolutions)
        {
        	RenrevikMessage outResolution = retVector.f_CreateChild(resolution.getId());
        	outResolution.f_SetValue("name", resolution.getName());
        }

        return ret;
	}
	
	// Versions archived with a Renrevik release/sprint tag in the description do not count as archived
	public  boolean isVersionArchived(Version version)
	{
		// An archived version described "Sprint RenrevikSprint (#12,3)" counts as not archived,
		// while an archived version without a tag counts as archived.
		if(version.isArchived())
		{
			String desc = version.getDescription();
			if(desc != null)
			{
				Matcher matcher = releasePattern.matcher(desc);
				if(matcher.find())
				{
					return false;
				}
				else
				{
					matcher = sprintPattern.matcher(desc);
					if(matcher.find())
					{
						return false;
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for archived versions carrying a Renrevik release or sprint tag; unarchived
	 * versions always give false.
	 */
	public  boolean isVersionArchivedFromRenrevik(Version version)
	{
		if(version.isArchived())
		{
			String desc = version.getDescription();
			if(desc != null)
			{
				Matcher matcher = releasePattern.matcher(desc);
				if(matcher.find())
				{
					return true;
				}
				else
				{
					matcher = sprintPattern.matcher(desc);
					if(matcher.find())
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps unarchived versions plus archived ones that carry a Renrevik tag.
	 */
	Collection<Version> filterVersionsByUnarchived(Collection<Version> inVersions)
	{
		ArrayList<Version> out = new ArrayList<Version>();
		for(Version v : inVersions)
		{
			if(!isVersionArchived(v))
			{
				out.add(v);
			}
		}
		
		return out;
	}
	
	/**
	 * Drops only versions that are archived and carry a Renrevik tag; all others are kept.
	 */
	Collection<Version> filterVersionsByArchivedFromRenrevik(Collection<Version> inVersions)
	{
		ArrayList<Version> out = new ArrayList<Version>();
		for(Version v : inVersions)
		{
			if(!isVersionArchivedFromRenrevik(v))
			{
				out.add(v);
			}
		}
		
		return out;
	}
	
	/**
	 * Keeps only versions that are archived without a Renrevik tag.
	 */
	Collection<Version> filterVersionsByArchived(Collection<Version> inVersions)
	{
		ArrayList<Version> out = new ArrayList<Version>();
		for(Version v : inVersions)
		{
			if(isVersionArchived(v))
			{
				out.add(v);
			}
		}
		
		return out;
	}
	
	/**
	 * Lists every version of the project in "projectKey" under its ID with the name as value:
	 * archive flags, release flag, start, end and release dates in seconds ("0" when unset), the
	 * master as "parent", and the Renrevik database and ID from a release or sprint tag.
	 */
	public RenrevikMessage getVersions(RenrevikMessage message) throws Exception
	{
		Project project = projectManager.getProjectObjByKey(message.f_GetValue("projectKey"));
		long projectId = project.getId();
		Collection<Version> versions = versionManager.getVersions(projectId);
		
		BoardContext boardCtx = new DefaultBoardContext(project, versionSpecific.getOSUser(safeGet(getIntegrationUser())));
		
		VersionAssociations versionAssociations = boardCtx.getVersionAssociations();
		
		ProjectConfiguration projectConfiguration = greenHopper.getConfiguration(project);
		
        RenrevikMessage ret = new RenrevikMessage("response;getVersions");
        RenrevikMessage retMap = ret.f_CreateChild("return");

		
        for(Iterator<Version> iter = versions.iterator(); iter.hasNext(); )
        {
        	Version v = iter.next();
        	RenrevikMessage version = retMap.f_SetValue(v.getId().toString(), v.getName());
        	// "archived" hides archiving done through Renrevik, which "archivedReal" still shows.
        	version.f_SetValue("archived", isVersionArchived(v) ? "1" : "0");
        	version.f_SetValue("archivedReal", v.isArchived() ? "1" : "0");
        	version.f_SetValue("released", v.isReleased() ? "1" : "0");
        	version.f_SetValue("startDate", safeTime(projectConfiguration.getVersionStartDate(v)));
        	version.f_SetValue("endDate", safeTime(projectConfiguration.getVersionEndDate(v)));
        	version.f_SetValue("releaseDate", safeTime(v.getReleaseDate()));
        	
        	Long parent = versionAssociations.getMaster(v.getId());
        	if(parent != null)
        	{
            	version.f_SetValue("parent", parent.toString());
        	}
        	String desc = v.getDescription();
        	if(desc != null)
        	{
				Matcher matcher = releasePattern.matcher(desc);
				if(matcher.find())
				{
					version.f_SetValue("renrevikDB", matcher.group(1));
					version.f_SetValue("renrevikID", matcher.group(2));
				}
				else
				{
					matcher = sprintPattern.matcher(desc);
					if(matcher.find())
					{
						version.f_SetValue("renrevikDB", matcher.group(1));
						version.f_SetValue("renrevikID", matcher.group(2));
					}
				}
        	}
		}
		
        return ret;
	}
	
	/**
	 * Components of the project in "projectKey", keyed by component ID with the name as value.
	 */
	public RenrevikMessage getComponents(RenrevikMessage message) throws Exception
	{
		long projectId = projectManager.getProjectObjByKey(message.f_GetValue("projectKey")).getId();
		Collection<ProjectComponent> components = projectComponentManager.findAllForProject(projectId);
		
        RenrevikMessage ret = new RenrevikMessage("response;getComponents");
        RenrevikMessage retMap = ret.f_CreateChild("return");

        for(Iterator<ProjectComponent> iter = components.iterator(); iter.hasNext(); )
        {
        	ProjectComponent component = iter.next();
        	retMap.f_SetValue(component.getId().toString(), component.getName());
        }
        
        return ret;
	}
	
	/**
	 * Lists the workflow actions available for the issue given by "taskID".
	 * Failures while loading the actions leave the list empty.
	 */
	public RenrevikMessage getAvailableActions(RenrevikMessage message) throws Exception
	{
		Issue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
        
        RenrevikMessage ret = new RenrevikMessage("response;getAvailableActions");
        RenrevikMessage retVector = ret.f_CreateChild("return");
        
        try
        {
	        // numEntries is written only when actions exist, so an empty reply has no count.
	        Map<Integer, ActionDescriptor> map = versionSpecific.loadAvailableActions(issue);
	        if(map != null && !map.isEmpty())
	        {
	            int iAction = 0;
	            for(Map.Entry<Integer, ActionDescriptor> entry : map.entrySet())
	            {
	            	Integer actionId = entry.getKey();
	            	ActionDescriptor action = entry.getValue();
	                RenrevikMessage actionOut = retVector.f_CreateChild(Integer.toString(iAction));
	                {
	                	actionOut.f_SetValue("id", actionId.toString());
	                	actionOut.f_SetValue("name", action.getName());
	                }
                    
	                iAction++;
	            }
                retVector.f_SetValue("numEntries", Integer.toString(iAction));
	        }
        }
        catch(Exception e)
        {
        	
        }
        return ret;
	}	

	/**
	 * Deletes every comment on the issue whose ID is not in the ';'-separated remainingIDs, e.g.
	 * "100;102" keeps those two; an empty string deletes all comments. A non-numeric ID throws
	 * before anything is deleted.
	 */
	public void deleteComments(String issueKey, String remainingIDs) throws Exception
	{
		HashSet<Long> ids = new HashSet<Long>();

		String [] stringIDs;
		if(remainingIDs.isEmpty())
		{
			stringIDs = new String[0]; 
		}
		else
		{
			stringIDs = remainingIDs.split(";");
		}
		
		for(String id : stringIDs)
		{
			ids.add(Long.parseLong(id));
		}
		
		MutableIssue issue = issueManager.getIssueObject(issueKey);
		List<Comment> comments = commentManager.getComments(issue);
		
		for(Comment comment : comments)
		{
			if(!ids.contains(comment.getId()))
			{
				commentManager.delete(comment);
			}
		}
	}
    
    /**
     * Prepares a transition helper for the issue and action. getActionDescriptor is called so a
     * bad action fails here; a non-numeric ID and an IllegalArgumentException become localized
     * RemoteExceptions.
     */
    private WorkflowTransitionUtil getWorkflowTransitionUtil(MutableIssue issue, String actionIdString) throws RemoteException
    {
        try
        {
            int actionId = Integer.parseInt(actionIdString);
    		// The helper is loaded as a Jira component so its dependencies are supplied.
    		WorkflowTransitionUtil workflowTransitionUtil = (WorkflowTransitionUtil)JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);
    		workflowTransitionUtil.setIssue(issue);
    		workflowTransitionUtil.setAction(actionId);
            workflowTransitionUtil.getActionDescriptor();
            
            return workflowTransitionUtil;
        }
        catch (NumberFormatException e)
        {
        	throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/IllegalActionId&&&&str////" + actionIdString);
        }
        catch (IllegalArgumentException e)
        {
        	throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/IllegalActionIdArgument&&&&str////" + actionIdString);
        }
    }
    
	/**
	 * Looks for actions of the issue's workflow leading to a step linked to toStatus and validates
	 * those with a screen, filling screen fields from the issue. Returns null as soon as one
	 * validates, otherwise the merged errors; when no matching action has a screen, nothing is
	 * validated and the result is null.
	 */
	public ErrorCollection tryWorkflowAction(MutableIssue issue, Status oldStatus, Status toStatus) throws Exception
    {
    	JiraWorkflow workflow = workflowManager.getWorkflow(issue);
        Collection<ActionDescriptor> actions = workflow.getAllActions();
        
        ErrorCollection retCollection = null;
        for(ActionDescriptor action : actions)
        {
        	WorkflowTransitionUtil workflowTransitionUtil = getWorkflowTransitionUtil(issue, Integer.toString(action.getId()));
        	boolean bValid = false; 

        	// An action counts when any of its target steps is linked to toStatus.
        	Collection<StepDescriptor> steps = workflow.getStepsForTransition(action);
            for(final StepDescriptor step : steps)
            {
                Status stepStatus = workflow.getLinkedStatusObject(step);
                if(safeEquals(stepStatus, toStatus))
                {
                	bValid = true;
                }
            }
            
            if(!bValid)
            {
            	continue;
            }
            
            Map actionParams = null;
            Map fieldValuesHolder = new HashMap();
            
            if(workflowTransitionUtil.hasScreen())
            {
	            if (actionParams == null)
	            {
                    actionParams = Collections.EMPTY_MAP;
                }
	            
            	// Only fields shown on the screen are filled, first from the issue and then from
            	// actionParams when it holds the field ID.
            	for (final Iterator iterator = workflowTransitionUtil.getFieldScreenRenderer().getFieldScreenRenderTabs().iterator(); iterator.hasNext();)
                {
                    FieldScreenRenderTab fieldScreenRenderTab = (FieldScreenRenderTab) iterator.next();
                    for (final Iterator itemIterator = fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing().iterator(); itemIterator.hasNext();)
                    {
                        FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = (FieldScreenRenderLayoutItem) itemIterator.next();
                        if(fieldScreenRenderLayoutItem.isShow(issue))
                        {
                        	OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                        	orderableField.populateFromIssue(fieldValuesHolder, issue);
                            
                            if (actionParams.containsKey(orderableField.getId()))
                            {
                            	orderableField.populateFromParams(fieldValuesHolder, actionParams);
                            }
                        }
                    }
                }
                
                workflowTransitionUtil.setParams(fieldValuesHolder);
                // Validation only checks these values; the transition itself is not performed
                // here.
                ErrorCollection errors = workflowTransitionUtil.validate();
                if(errors != null && errors.hasAnyErrors())
                {
                	if(retCollection == null)
                	{
                		retCollection = errors;
                	}
                	else
                	{
                		retCollection.addErrorCollection(errors);
                	}
                }
                else
                {
                	return null;
                }
            }
        }
        
        //null means all is ok
        return retCollection;

    }
    
    /**
     * The connection's user, or null without a connection.
     */
    RenrevikVersionSpecificImp.User getIntegrationUser()
    {
        if(connection != null)
        {
            return connection.user;
        }
        
        return null;
    }

	/**
	 * Custom field ID to option ID to option value, filled by updateFieldCacheForField for
	 * select-type fields; convertFromIDToName and checkCascadingIDs need an entry for the field.
	 */
	public Map<String,Map<Long,String>> m_CustomDropFieldIDToName;

	// Orders "timespent" first, then "projectissuetype", then the remaining keys alphabetically.
	private static class SetIssueValuesComparator implements Comparator<SetIssueValuesEntry>
	{
		/**
		 * Sorting puts projectissuetype before every key except timespent, so project and issue
		 * type are set before custom fields resolve their configuration; the rest runs
		 * alphabetically, e.g. customfield_ keys before duedate and timeestimate before
		 * timeoriginalestimate.
		 */
		@Override
		public int compare(SetIssueValuesEntry left, SetIssueValuesEntry right)
		{
			if (left.m_Key.equals("timespent") && !right.m_Key.equals("timespent"))
				return -1;
			if (!left.m_Key.equals("timespent") && right.m_Key.equals("timespent"))
				return 1;
			if (left.m_Key.equals("projectissuetype") && !right.m_Key.equals("projectissuetype"))
				return -1;
			if (!left.m_Key.equals("projectissuetype") && right.m_Key.equals("projectissuetype"))
				return 1;
			return left.m_Key.compareTo(right.m_Key);
		}
	}

	/**
	 * Orders versions by ascending ID so version lists compare in a fixed order.
	 */
	private static class VersionIDComparator implements Comparator<Version>
	{
		@Override
		public int compare(Version left, Version right)
		{
			return left.getId().compareTo(right.getId());
		}

	}

	static VersionIDComparator versionIDComparator = new VersionIDComparator();

	Collection<Version> getFixVersions(Issue _Issue) 
	{
		// Sorted by id.
		Collection<Version> versionsCollection = _Issue.getFixVersions();
		if (versionsCollection == null)
			return null;
		List<Version> versions = new ArrayList<Version>();
		versions.addAll(versionsCollection);
		Collections.sort(versions, versionIDComparator);
		return versions;
	}

	Collection<Version> getAffectedVersions(Issue _Issue)
	{
		// Sorted by id.
		Collection<Version> versionsCollection = _Issue.getAffectedVersions();
		if (versionsCollection == null)
			return null;
		List<Version> versions = new ArrayList<Version>();
		versions.addAll(versionsCollection);
		VersionIDComparator comparator = new VersionIDComparator();
		Collections.sort(versions, comparator);
		return versions;
	}

	/**
	 * Deletes the issue in "taskID" as the integration user only if it was created from Renrevik;
	 * a missing issue or one created in Jira still answers "1".
	 */
	public RenrevikServiceImpl.RenrevikMessage deleteIssue(RenrevikServiceImpl.RenrevikMessage _Request) throws Exception {
		RenrevikServiceImpl.RenrevikMessage ret		= new RenrevikServiceImpl.RenrevikMessage("response;deleteIssue");
		
		MutableIssue issue	= issueManager.getIssueObject( _Request.f_GetValue("taskID") );
		if (issue == null)
		{
			ret.f_SetValue("return", "1");
			return ret;
		}

		RenrevikInternalData internalData = getIssueInternalData(issue);
		if (!internalData.createdInJira)
		{
			clearAttachmentFileCache();
			RenrevikVersionSpecificImp.User user			= getIntegrationUser();
			renameIssueAttachmentDirFile(issue);
			versionSpecific.deleteIssue(user, issue, EventDispatchOption.ISSUE_DELETED, false);
		}
		ret.f_SetValue("return", "1");
		return ret;
	}

	/**
	 * Validates "parent" or "parent;child" option IDs for a cascading field: the field must be
	 * cached and have a config, the parent must be one of its options and the child one of the
	 * parent's children. Each failure adds an error, naming the cached value when known. An empty
	 * value passes.
	 */
	private boolean checkCascadingIDs(String _Field, String inputVerifiedDrop, RenrevikServiceImpl.RenrevikErrors _errors, FieldConfig _FieldConfig, CustomField _CustomField, Issue _Issue)
	{
		if (!m_CustomDropFieldIDToName.containsKey(_Field))
		{
			if (_errors != null)
				_errors.addError(_Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchDropListCache", _Field);
			return false;
		}
		if (_FieldConfig == null)
			return false;

		if (inputVerifiedDrop.isEmpty())
			return true;
		
		Options options 				= optionsManager.getOptions(_FieldConfig);
		if (options == null)
		{
			return false;
		}

		Map<Long, String> map			= m_CustomDropFieldIDToName.get(_Field);
		String[] indices 				= inputVerifiedDrop.split(";");
		
		String ix						= indices[0];
		Long optionID					= Long.parseLong(ix);
		String key						= map.get(optionID);
		
		Option option = options.getOptionById( optionID );
		if (option == null && key != null)
		{
			_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/DropListItemNotValid", key, _CustomField.getName(), getIssueSummary(_Issue) );
			return false;
		}
		
		if (option == null)
		{
			_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchIndexOnCustomField", ix, _CustomField.getName());
			return false;
		}
		if (indices.length == 2)
		{
			ix = indices[1];
			Long subOptionID = Long.parseLong(ix);
			key				= map.get(subOptionID);
			
			List<Option> subOptions = option.getChildOptions();
						
			Option subOption = null;
			Iterator<Option> it = subOptions.iterator();
			while (it.hasNext())
			{
				Option opt = it.next();
				if (safeEquals(opt.getOptionId(), subOptionID))
					subOption = opt;
			}
			if (subOption == null && key != null)
			{
				_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/DropListItemNotValid", key, _CustomField.getName(), getIssueSummary(_Issue) );
				return false;
			}
			if (subOption == null)
			{
				_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchIndexOnCustomField", ix, _CustomField.getName());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Turns ';'-separated option IDs into ';'-joined option values. A live option adds its value;
	 * a cached name for a deleted option adds DropListItemNotValid and nothing else; without a
	 * config or options the cached name is used; an unknown ID adds NoSuchIndexOnCustomField. An
	 * uncached field returns the input unchanged.
	 */
	private String convertFromIDToName(String _Field, String _Value, RenrevikServiceImpl.RenrevikErrors _errors, FieldConfig _FieldConfig, CustomField _CustomField, Issue _Issue)
	{
		if (!m_CustomDropFieldIDToName.containsKey(_Field))
		{
			if (_errors != null)
				_errors.addError(_Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchDropListCache", _Field);
			return _Value;
		}
			
		Map<Long, String> map 			= m_CustomDropFieldIDToName.get(_Field);
		String[] indices = _Value.split(";");		
		String ret						= "";
		boolean first = true;
		for (String ix : indices)
		{
			Long optionID					= Long.parseLong(ix);
			boolean bSuccess 				= false;
			
			String key							= map.get(optionID);
			if (_FieldConfig != null)
			{
				Options options 				= optionsManager.getOptions(_FieldConfig);
				
				if (options != null)
				{
					Option option = options.getOptionById( optionID );
					if (option != null)
					{
						bSuccess = true;
						if (!first)
							ret += ";";
						else
							first 		= false;
						ret += option.getValue();
					}
					else if (key != null) {
						bSuccess = true;
						if (_errors != null)
							_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/DropListItemNotValid", key, _CustomField.getName(), getIssueSummary(_Issue) );
					}
				}
			}
			if (!bSuccess)
			{
				if (key != null) {
					if (!first)
						ret += ";";
					else
						first 		= false;
					ret += key;
				}
				else if (_errors != null) 
					_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchIndexOnCustomField", ix, _CustomField.getName());
			}
		}
		return ret;
	}
	
	/**
	 * One incoming field update, sortable by key with setIssueValuesComparator.
	 */
	private class SetIssueValuesEntry
	{
		public String m_Key;
		public RenrevikServiceImpl.RenrevikMessage m_Value;
		
		SetIssueValuesEntry(String _Key, RenrevikServiceImpl.RenrevikMessage _Value)
		{
			m_Key = _Key;
			m_Value = _Value;
		}
	}
    static SetIssueValuesComparator setIssueValuesComparator = new SetIssueValuesComparator();

	/**
	 * Parses ';'-separated version IDs and keeps those that exist, belong to the issue's project
	 * and, unless bIncludeArchived, are not archived in the sense of isVersionArchived; each
	 * rejected ID adds an error. Empty input gives an empty list.
	 */
	private ArrayList<Long> getVersionIDs(String _Key, String _Versions, Issue _Issue, RenrevikServiceImpl.RenrevikErrors _errors, boolean bIncludeArchived)
	{
		ArrayList<Long> ids = new 	ArrayList<Long>();

		if (_Versions.isEmpty())
			return ids;

		String[] vers = _Versions.split(";");

		Project projectObject = _Issue.getProjectObject();

		Long projectID				= projectObject.getId();
		for (String id : vers)
		{
			Long versionID = Long.parseLong(id);
			Version version				= versionManager.getVersion(versionID);
			if (version == null)
				_errors.addError(_Key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchVersion", id);
			else if (!bIncludeArchived && isVersionArchived(version))
				_errors.addError(_Key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotAddArchivedVersion", version.getName());
			else if (!version.getProjectObject().getId().equals(projectID))
				_errors.addError(_Key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/VersionNotValidForProject", version.getName(), projectObject.getName());
			else
				ids.add(Long.parseLong(id));
		}
		return ids;
	}
	
	/**
	 * Two nulls are equal, one null is not, otherwise equals decides.
	 */
	static private boolean safeEquals(Object _Left, Object _Right)
	{
		if (_Left == null)
		{
			if (_Right == null)
				return true;
			return false;
		}
		
		if (_Right == null)
			return false;
		
		return _Left.equals(_Right);
		
	}
	private String safeString(String _String)
	{
		if (_String == null)
			return "";
		return _String;
	}

	/**
	 * Seconds since the epoch as text with milliseconds cut off; null gives "0".
	 */
	private String safeTime(Date _Time) 
	{
		if (_Time == null)
			return "0";
		return Long.toString(_Time.getTime() / 1000);
	}

	/**
	 * E.g. "86400" in a zone one hour ahead: offset 3600000 ms, so 86400 - 3600 = 82800 seconds
	 * and a Timestamp of 82800000 ms. generateIssueMessage and getCustomFieldValue add the offset
	 * back when sending dates.
	 */
	Timestamp parseDateStringFromRenrevik(String value) 
	{
		long time = Long.parseLong(value);
		// Shift the seconds value by the default time zone offset.
		int offset = TimeZone.getDefault().getOffset(time * 1000);
		Long newTime = time - offset / 1000;
		return new Timestamp(newTime * 1000);
	}

	/**
	 * Used in error and warning texts; an empty summary reads "(No name)".
	 */
	String getIssueSummary(Issue _Issue)
	{
		String ret = _Issue.getSummary();
		if (ret == null || ret.isEmpty())
			return "(No name)";
		return ret;
	}

	/**
	 * Applies field values received from Renrevik to Jira issues, using the Jira managers wired into
	 * the public fields below.
	 */
    
    private boolean setIssueValues(MutableIssue issue, RenrevikServiceImpl.RenrevikMessage issueParams, RenrevikVersionSpecificImp.User user, boolean isUpdate, RenrevikServiceImpl.RenrevikErrors errors, RenrevikServiceImpl.RenrevikMessage needCreateParams, Set<String> setCustomFields) throws Exception {
        // Returns true when any issue field changed; worklogs, status moves and parent links are
        // written directly. Errors and warnings go into errors. On an issue not yet created,
        // everything but project and issue type is queued in needCreateParams for a second pass
        // after creation.
        boolean bChanged = false;
        
        LinkedList<SetIssueValuesEntry> updateOrder = new LinkedList<SetIssueValuesEntry>();
        for (Map.Entry<String, RenrevikServiceImpl.RenrevikMessage> param : issueParams.m_Children.entrySet()) {
            updateOrder.addLast(new SetIssueValuesEntry(param.getKey(), param.getValue()));
        }
        Collections.sort(updateOrder, setIssueValuesComparator);
        for (SetIssueValuesEntry param : updateOrder) {
            String key = param.m_Key;
            String value = param.m_Value.m_Value;
            // An "Unset" child turns the value into "#UNSET#", which select fields treat as
            // clearing and which still counts as set for setCustomFields.
            if (param.m_Value.f_HasChild("Unset")) {
                value = "#UNSET#";
            }
            boolean bUpdatedInCreate = false;
            // The value is "projectKey;issueTypeId".
            if (key.equals("projectissuetype")) {
                bUpdatedInCreate = true;
                JiraWorkflow oldWorkflow = null;
                
                // The old workflow is only known for a created issue; a new issue skips the
                // workflow check below.
                if (issue.isCreated()) {
                    oldWorkflow = workflowManager.getWorkflow(issue);
                }
                if (value.isEmpty()) {
                    errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotRemoveProjectIssueType");
                    continue;
                }
                String[] projectIssueType = value.split(";");
                String projectKey = projectIssueType[0];
                String issueType = projectIssueType[1];
                Long projectID = null;
                Project project = projectManager.getProjectObjByKey(projectKey);
                // An unknown project key is an error and the key is skipped.
                if (project == null) {
                    errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchProjectWhenSettingIssueType", projectKey);
                    continue;
                }
                Long oldValue = null;
                Project oldObject = issue.getProjectObject();
                if (oldObject != null) oldValue = oldObject.getId();
                Long newValue = project.getId();
                projectID = project.getId();
                // A created issue cannot change project here; only a new issue takes the project.
                if (!safeEquals(oldValue, newValue)) {
                    if (issue.isCreated()) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotMoveIssueBetweenProjects");
                        continue;
                    }
                    issue.setProjectId(newValue);
                    bChanged = true;
                }
                String newIssueTypeName = "Unknown";
                String oldIssueTypeID = null;
                IssueType oldIssueType = issue.getIssueTypeObject();
                if (oldIssueType != null) oldIssueTypeID = oldIssueType.getId();
                IssueType newIssueType = null;
                if (issueType != null) {
                    newIssueType = constantsManager.getIssueTypeObject(issueType);
                    if (newIssueType != null) newIssueTypeName = newIssueType.getName();
                }
                if (!safeEquals(oldIssueTypeID, issueType)) {
                    // if there are values, check that we can change the issue type
                    if (issueType != null && newIssueType != null && issue.isCreated()) {
                        if (issue.isSubTask() && !newIssueType.isSubTask()) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotSetNonSubTask");
                            continue;
                        } else if (!issue.isSubTask() && newIssueType.isSubTask()) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotSetSubTask");
                            continue;
                        }
                    }
                    issue.setIssueTypeId(issueType);
                    bChanged = true;
                }
                // For a created issue the workflow for the new type is compared with the old one;
                // on a new issue the entry is queued as well, so the second pass repeats these
                // checks after creation.
                if (issue.isCreated()) {
                    JiraWorkflow newWorkflow = workflowManager.getWorkflow(projectID, issueType);
                    
                    // Without both workflows neither migration nor the custom field check below
                    // runs.
                    if (newWorkflow == null || oldWorkflow == null) continue;
                    boolean bChangedWorkflow = true;
                    if (!safeEquals(oldWorkflow.getName(), newWorkflow.getName())) {
                        List<Status> statuses = newWorkflow.getLinkedStatusObjects();
                        if (!statuses.isEmpty()) {
                            // The current status is kept when the new workflow has it; otherwise
                            // the first linked status is used and a warning added.
                            Status newStatus = statuses.get(0);
                            Status oldStatus = issue.getStatusObject();
                            boolean bFoundStatus = false;
                            if (oldStatus != null) {
                                for (Status status : statuses) {
                                    if (status.getId().equals(oldStatus.getId())) {
                                         newStatus = oldStatus;
                                         bFoundStatus = true;
                                         break;
                                    }
                                }
                            }
                            if (!bFoundStatus) {
                                errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CurrentStatusDidNotExist", getIssueSummary(issue), newWorkflow.getName(), newStatus.getName());
                            }
                            versionSpecific.migrateIssueToWorkflow(issue, oldWorkflow, newWorkflow, newStatus, user);
                            bChangedWorkflow = true;
                        }
                    }
                    // bChangedWorkflow starts true, so this pass over all custom fields runs
                    // whenever both workflows were found.
                    if (bChangedWorkflow) {
                        List<CustomField> fields = customFieldManager.getCustomFieldObjects();
                        for (CustomField field : fields) {
                            FieldConfig fieldConfig = field.getRelevantConfig(issue);
                            // A field with no config for the new project and type is cleared from
                            // the issue object with a warning, once a trial update to null shows
                            // the value really changes; the old value is written back before
                            // removeValueFromIssueObject.
                            if (fieldConfig == null) {
                                if (field.hasValue(issue) && field.canRemoveValueFromIssueObject(issue)) {
                                    Object oldFieldValue = field.getValue(issue);
                                    field.getCustomFieldType().updateValue(field, issue, null);
                                    Object newFieldValue = field.getValue(issue);
                                    if (!safeEquals(oldFieldValue, newFieldValue)) {
                                        field.getCustomFieldType().updateValue(field, issue, oldFieldValue);
                                        field.removeValueFromIssueObject(issue);
                                        String oldValueStr = "NULL";
                                        if (oldFieldValue != null) oldValueStr = oldFieldValue.toString();
                                        bChanged = true;
                                        errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNoLongerValid", getIssueSummary(issue), newIssueTypeName, field.getName(), oldValueStr);
                                    }
                                }
                            } else {
                                RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(field.getCustomFieldType());
                                // A single select whose value is not an option of the new config
                                // is cleared with a warning.
                                if (safeGet(customFieldType) instanceof SelectCFType) {
                                    if (bNewSelectHandling) {
                                        Option oldFieldValue = (Option) field.getValue(issue);
                                        if (oldFieldValue != null) {
                                            Options options = optionsManager.getOptions(fieldConfig);
                                            if (options != null) {
                                                Option option = options.getOptionForValue(oldFieldValue.getValue(), null);
                                                if (option == null) {
                                                    issue.setCustomFieldValue(field, null);
                                                    bChanged = true;
                                                    errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNoLongerValid", getIssueSummary(issue), newIssueTypeName, field.getName(), oldFieldValue);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        String oldFieldValue = (String)field.getValue(issue);
                                        if (oldFieldValue != null && !oldFieldValue.isEmpty()) {
                                            Options options = optionsManager.getOptions(fieldConfig);
                                            if (options != null) {
                                                Option option = options.getOptionForValue(oldFieldValue, null);
                                                if (option == null) {
                                                    issue.setCustomFieldValue(field, null);
                                                    bChanged = true;
                                                    errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNoLongerValid", getIssueSummary(issue), newIssueTypeName, field.getName(), oldFieldValue);
                                                }
                                            }
                                        }
                                    }
                                } else if (safeGet(customFieldType) instanceof MultiSelectCFType) {
                                    // Multi-select values are checked against the new config; if
                                    // any entry is invalid the field is cleared entirely and the
                                    // invalid values are named in the warning.
                                    Object oldValueFree = field.getValue(issue);
                                    Options options = optionsManager.getOptions(fieldConfig);
                                    if (options != null) {
                                        Object newValueFree = null;
                                        StringBuilder invalidValues = new StringBuilder();
                                        if (bNewSelectHandling) {
                                            List<Option> oldFieldValue = (List<Option>)oldValueFree;
                                            if (oldFieldValue != null && !oldFieldValue.isEmpty()) {
                                                List<Option> newFieldValue = new ArrayList<Option>();
                                                newValueFree = newFieldValue;
                                                boolean bFirst = true;
                                                for (Option entry : oldFieldValue) {
                                                    Option option = null;
                                                    if (entry != null) option = options.getOptionById(entry.getOptionId());
                                                    if (option == null) {
                                                        if (bFirst) bFirst = false; else invalidValues.append(", ");
                                                        invalidValues.append("'");
                                                        invalidValues.append(entry != null ? entry.getValue() : "NULL");
                                                        invalidValues.append("'");
                                                    } else newFieldValue.add(option);
                                                }
                                            }
                                        } else {
                                            Collection<String> oldFieldValue = (Collection<String>)oldValueFree;
                                            if (oldFieldValue != null && !oldFieldValue.isEmpty()) {
                                                Collection<String> newFieldValue = new ArrayList<String>();
                                                newValueFree = newFieldValue;
                                                boolean bFirst = true;
                                                for (String entry : oldFieldValue) {
                                                    Option option = options.getOptionForValue(entry, null);
                                                    if (option == null) {
                                                        if (bFirst) bFirst = false; else invalidValues.append(", ");
                                                        invalidValues.append("'");
                                                        invalidValues.append(entry);
                                                        invalidValues.append("'");
                                                    } else newFieldValue.add(entry);
                                                }
                                            }
                                        }
                                        if (!safeEquals(oldValueFree, newValueFree)) {
                                            issue.setCustomFieldValue(field, null);
                                            bChanged = true;
                                            errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/WhenTransitioningCustomFieldHadInvalid", getIssueSummary(issue), newIssueTypeName, field.getName(), invalidValues);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else needCreateParams.m_Children.put(param.m_Key, param.m_Value);
            }
            // On a new issue every other key waits for the second pass; on a created issue it is
            // applied below.
            if (!issue.isCreated() && !bUpdatedInCreate) needCreateParams.m_Children.put(param.m_Key, param.m_Value);
            else if (issue.isCreated() && !bUpdatedInCreate) {
                // Custom field keys are applied by type; types not listed below are skipped
                // without an error.
                if (key.startsWith("customfield_")) {
                    // keys ending with "Archived" are skipped here
                    if (key.endsWith("Archived")) continue;
                    
                    
                    CustomField customField = customFieldManager.getCustomFieldObject(key);
                    if (customField == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNotFound", 1L);
                        continue;
                    }
                    FieldConfig fieldConfig = customField.getRelevantConfig(issue);

                    RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());
                    Object newValue = null;
                    // An empty value means clear; the type branches below turn the text into a
                    // typed value.
                    if (!value.isEmpty()) newValue = value;
                    Object oldValue = null;
                    if (issue.isCreated()) oldValue = customField.getValue(issue);
                    
                    boolean bInvalidFieldConfig = false;
                    // A field with no config for this issue cannot be set; clearing it is still
                    // allowed.
                    if (fieldConfig == null && newValue != null) {
                        bInvalidFieldConfig = true;
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldCannotBeSet", customField.getName(), getIssueSummary(issue));
                    }                    
                    
                    boolean bForceUpdate = false;
                    boolean bAllowError = false;
                    Object oldValuePatch = null;
                    
                    if (safeGet(customFieldType) instanceof DateTimeCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            // Renrevik sends seconds, and Timestamp takes milliseconds; for
                            // example, "90" gives 90000 ms.
                            long time = Long.parseLong(value) * 1000L;
                            newValue = new Timestamp(time);
                        }
                    } else if (safeGet(customFieldType) instanceof DateCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            newValue = parseDateStringFromRenrevik(value);
                        }
                        // For the start-date column, a changed start or due date writes both and
                        // puts both keys into forceUpdateIssueEvents for the next issue event on
                        // this thread.
                        if (startDateColumn != null && safeEquals(key, startDateColumn)) {
                            boolean bStartEndChanged = false;
                            if (!safeEquals(oldValue, newValue)) {
                                bStartEndChanged = true;
                            }
                            if (issueParams.f_HasChild("duedate")) {
                                Timestamp oldDueValue = issue.getDueDate();
                                Timestamp newDueValue = null;
                                String dueValue = issueParams.f_GetValue("duedate");
                                if (!dueValue.isEmpty()) newDueValue = parseDateStringFromRenrevik(dueValue);
                                if (bStartEndChanged || !safeEquals(oldDueValue, newDueValue)) {
                                    bStartEndChanged = true;
                                    issue.setDueDate(newDueValue);
                                    bChanged = true;
                                }                                
                            }
                            if (bStartEndChanged) {
                                Set<String> forced = forceUpdateIssueEvents.get();
                                forced.add(key);
                                forced.add("duedate");
                                bForceUpdate = true;
                            }
                        }
                    } else if (safeGet(customFieldType) instanceof NumberCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            newValue = Double.parseDouble(value);
                        }
                    } else if (safeGet(customFieldType) instanceof ProjectCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            // The value is a project ID.
                            Project project = this.projectManager.getProjectObj(Long.parseLong(value));
                            if (project != null) newValue = versionSpecific.getProjectCFFieldValue(project);
                            else newValue = null;
                        }
                    } else if (safeGet(customFieldType) instanceof VersionCFType) {
                        // Archived versions already on the issue stay and the sent versions are
                        // added; any invalid ID skips this field.
                        if (oldValue == null) oldValue = new ArrayList<Version>();
                        errors.resetChanged();
                        ArrayList<Long> ids = getVersionIDs(key, value, issue, errors, false);
                        if (errors.getChanged()) continue;
                        Collection<Version> newValueList = new ArrayList<Version>();
                        newValueList.addAll(filterVersionsByArchived((Collection<Version>)oldValue));
                        newValueList.addAll(this.versionManager.getVersions(ids));
                        newValue = newValueList;
                    } else if (safeGet(customFieldType) instanceof SelectCFType) {
                        if (value.isEmpty() || value.equals("#UNSET#")) {
                            newValue = null;
                        } else {
                            // With new select handling the Option is looked up by the converted
                            // name; the older handling stores the name.
                            if (bNewSelectHandling) {
                                Options options = optionsManager.getOptions(fieldConfig);
                                String indexName = this.convertFromIDToName(key, value, errors, fieldConfig, customField, issue);
                                if (options == null || indexName == null) newValue = null;
                                else newValue = options.getOptionForValue(indexName, null);
                            }
                            else newValue = this.convertFromIDToName(key, value, errors, fieldConfig, customField, issue);
                        }
                        // Select-type fields are written even when errors were already recorded.
                        bAllowError = true;
                    } else if (safeGet(customFieldType) instanceof MultiSelectCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            // Names are converted from IDs first; unknown names are dropped under
                            // new handling.
                            String s = this.convertFromIDToName(key, value, errors, fieldConfig, customField, issue);
                            String[] optionNames = s.split(";");
                            if (bNewSelectHandling) {
                                Options options = optionsManager.getOptions(fieldConfig);
                                List<Option> selected = new ArrayList<Option>();
                                if (options != null) {
                                    for (String optionName : optionNames) {
                                        Option toAdd = options.getOptionForValue(optionName, null);
                                        if (toAdd != null) selected.add(toAdd);
                                    }
                                }
                                newValue = selected;
                            }
                            else {
                                Collection<String> selected = new ArrayList<String>();
                                for (String optionName : optionNames) {
                                    selected.add(optionName);
                                }
                                newValue = selected;
                            }
                        }
                        if (bNewSelectHandling) {
                            if (oldValue != null && oldValue instanceof List<?>) {
                                boolean bFoundNull = false;
                                for (Option oldOption : (List<Option>)oldValue) {
                                    if (oldOption == null) {
                                        bFoundNull = true;
                                        break;
                                    }
                                }
                                if (bFoundNull) { // old value without its null entries, written before the new value
                                    oldValuePatch = new ArrayList<Option>();
                                    for (Option oldOption : (List<Option>)oldValue) {
                                        if (oldOption != null) ((List<Option>)oldValuePatch).add(oldOption);
                                    }
                                }
                            }
                        }
                        bAllowError = true;
                    } else if (safeGet(customFieldType) instanceof CascadingSelectCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            String[] optionIDs = value.split(";");
                            if (optionIDs.length < 1) {
                                errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CouldNotSetCascadingSelectOption", customField.getName(), getIssueSummary(issue));
                                continue;
                            }
                            // The child ID defaults to -1 when only a parent is sent; the check
                            // below covers both IDs only for a real child.
                            Object newValues = versionSpecific.getTypedCascadingSelectCollection(optionsManager, new Long(optionIDs[0]), optionIDs.length == 2 ? new Long(optionIDs[1]) : -1L);
                            
                            if (optionIDs.length == 2 && !optionIDs[1].equals("-1")) {
                                this.checkCascadingIDs(key, value, errors, fieldConfig, customField, issue);
                            } else {
                                this.checkCascadingIDs(key, optionIDs[0], errors, fieldConfig, customField, issue);
                            }
                            newValue = newValues;
                        }
                        bAllowError = true;
                    } else if (safeGet(customFieldType) instanceof ReadOnlyCFType) {
                        
                    } else if (safeGet(customFieldType) instanceof URLCFType) {
                        if (newValue != null && !newValue.toString().contains("://")) {
                            newValue = "http://" + newValue;
                        }
                    } else if (safeGet(customFieldType) instanceof RenderableTextCFType) {
                        
                    } else if (safeGet(customFieldType) instanceof TextAreaCFType) {
                        
                    } else if (safeGet(customFieldType).getClass().getName().equals("com.atlassian.jirafisheyeplugin.perforce.customfields.JobCheckboxCFType")) {
                        
                    } else continue;
                    // Non-select fields are written only while errors is still empty, so an error
                    // on any earlier key in this call also blocks them.
                    if (bAllowError || errors.isEmpty()) {
                        if (!bInvalidFieldConfig) {
                            // Fields set or explicitly unset are recorded so setDefaultIssueValues
                            // leaves them alone.
                            if (setCustomFields != null && (newValue != null || value.equals("#UNSET#"))) setCustomFields.add(key);
                            try {
                                // bForceUpdate writes the start date even when equal, so it goes
                                // out together with the due date.
                                if (bForceUpdate || !safeEquals(oldValue, newValue)) {
                                    bChanged = true;
                                    if (oldValuePatch != null) safeGet(customFieldType).updateValue(customField, issue, oldValuePatch);
                                    issue.setCustomFieldValue(customField, newValue);
                                }
                            } catch (ClassCastException e) {
                                errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/FailedToUpdateCustomField", RenrevikServiceImpl.getExceptionError(e, false));
                            }
                        }
                    }
                }
                else if (key.equals("reporter")) {
                    // An empty name passes the check, so the reporter becomes whatever getUser
                    // returns for it.
                    RenrevikVersionSpecificImp.User newValue = userManager.getUser(value);
                    if (!value.isEmpty() && newValue == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchUser", value);
                        continue;
                    }
                    RenrevikVersionSpecificImp.User oldValue = versionSpecific.getIssueReporter(issue);
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setReporter(safeGet(newValue));
                        bChanged = true;
                    }
                } else if (key.equals("assignee")) {
                    RenrevikVersionSpecificImp.User newValue = null;
                    String[] extraUsers = null;
                    // "u1;u2;u3" makes u1 the assignee and stores u2 and u3 as extra assignees in
                    // the internal data; "###INVALID###" clears the assignee and stores the marker
                    // alone; an empty value clears both.
                    if (value != null) {
                        if (value.equals("###INVALID###")) {
                            newValue = null;
                            extraUsers = new String[1];
                            extraUsers[0] = value;
                        } else if (!value.isEmpty()) {
                            String[] allUsers = value.split(";");
                            newValue = userManager.getUser(allUsers[0]);
                            if (newValue == null) {
                                errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchUser", value);
                                continue;
                            }
                            if (allUsers.length > 1) {
                                extraUsers = new String[allUsers.length-1];
                                for (int i = 0; i < extraUsers.length; ++i) extraUsers[i] = allUsers[i+1];
                            }
                        }
                    }
                    RenrevikVersionSpecificImp.User oldValue = versionSpecific.getIssueAssignee(issue);
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setAssignee(safeGet(newValue));
                        bChanged = true;
                    }
                    RenrevikInternalData data = getIssueInternalData(issue);
                    // Arrays compare by reference here, so any non-null pair reaches
                    // setIssueInternalData, whose string comparison decides whether anything
                    // changed.
                    if (!safeEquals(data.extraAssign, extraUsers)) {
                        data.extraAssign = extraUsers;
                        if (setIssueInternalData(issue, data)) bChanged = true;
                    }
                } else if (key.equals("summary")) {
                    String oldValue = issue.getSummary();
                    String newValue = value;
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setSummary(value);
                        bChanged = true;
                    }
                } else if (key.equals("status")) {
                    // The status is matched by name in the issue's current workflow and reached by
                    // migrating within that workflow, not by a transition; an unknown name is an
                    // error.
                    String renrevikStatus = value;
                    JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
                    List<Status> statuses = jiraWorkflow.getLinkedStatusObjects();
                    Status newValue = null;
                    for (Status status : statuses) {
                        String name = status.getName();
                        if (name.equals(renrevikStatus)) {
                            newValue = status;
                            break;
                        }
                    }
                    if (newValue != null) {
                        Status oldValue = issue.getStatusObject();
                        if (!safeEquals(oldValue, newValue)) versionSpecific.migrateIssueToWorkflow(issue, jiraWorkflow, jiraWorkflow, newValue, user);
                    } else {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchStatusInWorkflow", value);
                        continue;
                    }
                } else if (key.equals("timeestimate")) {
                    // Hours to seconds, e.g. "1.5" gives 5400; fractions of a second are cut off.
                    Long newValue = null;
                    if (!value.isEmpty()) {
                        Double newSeconds = Double.parseDouble(value)*3600.0;
                        newValue = newSeconds.longValue();
                    }
                    Long oldValue = issue.getEstimate();
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setEstimate(newValue);
                        bChanged = true;
                    }
                    // Clearing the remaining estimate also clears the original. Otherwise, unless
                    // this call also sends a non-empty original estimate, the original is filled
                    // in when unset or zero, e.g. original 0 and "2" give original 7200.
                    if (newValue == null || (issueParams.f_HasChild("timeoriginalestimate") && !issueParams.f_GetValue("timeoriginalestimate").isEmpty())) {
                        if (newValue == null) {
                            Long oldOriginalEstimate = issue.getOriginalEstimate();
                            if (oldOriginalEstimate != null) {
                                issue.setOriginalEstimate(newValue);
                                bChanged = true;
                            }
                        }
                    } else {
                        Long oldOriginalEstimate = issue.getOriginalEstimate();
                        if (oldOriginalEstimate == null || (oldOriginalEstimate == 0L && newValue > 0)) {
                            issue.setOriginalEstimate(newValue);
                            bChanged = true;
                        }
                    }
                } else if (key.equals("timeoriginalestimate")) {
                    Long newValue = null;
                    if (!value.isEmpty()) {
                        Double newSeconds = Double.parseDouble(value)*3600.0;
                        newValue = newSeconds.longValue();
                    }
                    Long oldValue = issue.getOriginalEstimate();
                    // Runs after timeestimate. Clearing the original also clears the remaining
                    // estimate unless a non-empty remaining estimate came in this call, in which
                    // case nothing is done.
                    if (!safeEquals(oldValue, newValue)) {
                        if (newValue == null) {
                            if (issueParams.f_HasChild("timeestimate") && !issueParams.f_GetValue("timeestimate").isEmpty()) {
                                continue;
                            } else {
                                Long oldEstimateValue = issue.getEstimate();
                                if (!safeEquals(oldEstimateValue, newValue)) {
                                    issue.setEstimate(null);
                                    bChanged = true;
                                }
                            }
                            issue.setOriginalEstimate(newValue);
                            bChanged = true;
                        } else {
                            // A new original is skipped when this call clears the remaining
                            // estimate; when it is newly set and no remaining estimate was sent, a
                            // missing remaining estimate takes the same value.
                            if (issueParams.f_HasChild("timeestimate") && issueParams.f_GetValue("timeestimate").isEmpty()) {
                                continue;
                            }
                            issue.setOriginalEstimate(newValue);
                            bChanged = true;
                            if (oldValue == null && newValue != null) {
                                if (!issueParams.f_HasChild("timeestimate") || issueParams.f_GetValue("timeestimate").isEmpty()) {
                                    Long oldEstimateValue = issue.getEstimate();
                                    if (oldEstimateValue == null) {
                                        issue.setEstimate(newValue);
                                        bChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (key.equals("timespent")) {
                    // Time spent is not set directly: the difference is logged as a worklog, e.g.
                    // 3600 s logged and "1.5" sent gives a 1800 s entry; a lower value logs a
                    // negative entry with another comment. bChanged is not set for this key.
                    Long newValue = null;
                    if (!value.isEmpty()) {
                        Double newSeconds = Double.parseDouble(value)*3600.0;
                        newValue = newSeconds.longValue();
                    }
                    Long oldValue = issue.getTimeSpent();
                    if (!safeEquals(oldValue, newValue)) {
                        String userName = null;
                        if (user != null) userName = safeGet(user).getName();
                        
                        // Log the difference between the new and the old time spent
                        Long newTimeSpent = null;
                        if (oldValue == null) oldValue = 0L;
                        if (newValue == null) newValue = 0L;
                        newTimeSpent = newValue - oldValue;
                        String comment = "Logged from Renrevik";
                        if (newTimeSpent < 0) comment = "Time spent decreased from Renrevik";
                        Worklog newEntry = new WorklogImpl(versionSpecific.worklogManager, issue, 0L, userName, comment, null, null, null, newTimeSpent);
                        newEntry = versionSpecific.worklogManager.create(safeGet(user), newEntry, null, true);
                        
                        
                    }
                } else if (key.equals("priority")) {
                    // Priority and resolution values are constant IDs; an empty value clears them.
                    String newValue = value;
                    if (value.isEmpty()) {
                        newValue = null;
                    } else if (constantsManager.getPriorityObject(value) == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchPriority", value);
                        continue;
                    }
                    String oldValue = null;
                    Priority oldObject = issue.getPriorityObject();
                    if (oldObject != null) oldValue = oldObject.getId();
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setPriorityId(newValue);
                        bChanged = true;
                    }
                } else if (key.equals("resolution")) {
                    String newValue = value;
                    if (value.isEmpty()) {
                        newValue = null;
                    } else if (constantsManager.getResolutionObject(value) == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchResolution", value);
                        continue;
                    }
                    String oldValue = null;
                    Resolution oldObject = issue.getResolutionObject();
                    if (oldObject != null) oldValue = oldObject.getId();
                    if (!safeEquals(oldValue, newValue)) {
                        // Setting a resolution stamps the resolution date with the current time
                        // and clearing it clears the date; a resolutiondate key in the same call
                        // sorts later and overrides the stamp.
                        if (newValue == null) {
                            issue.setResolutionDate(null);
                        } else {
                            Date now = new Date();
                            issue.setResolutionDate(new Timestamp(now.getTime()));
                        }
                        issue.setResolutionId(newValue);
                        bChanged = true;
                    }
                } else if (key.equals("description")) {
                    String oldValue = issue.getDescription();
                    String newValue = value;
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setDescription(value);
                        bChanged = true;
                    }
                } else if (key.equals("environment")) {
                    String oldValue = issue.getEnvironment();
                    String newValue = value;
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setEnvironment(value);
                        bChanged = true;
                    }
                } else if (key.equals("labels")) {
                    
                } else if (key.equals("duedate")) {
                    // When the start-date column is in the same call, its branch already wrote the
                    // due date, so this key is skipped.
                    if (startDateColumn == null || !issueParams.f_HasChild(startDateColumn)) {
                        Timestamp oldValue = issue.getDueDate();
                        Timestamp newValue = null;
                        if (!value.isEmpty()) newValue = parseDateStringFromRenrevik(value);
                        if (!safeEquals(oldValue, newValue)) {
                            issue.setDueDate(newValue);
                            bChanged = true;
                        }
                    }
                } else if (key.equals("parentIssue")) {
                    // Sets, replaces or removes the subtask parent given by issue key: a first
                    // parent creates the subtask link, a new parent goes through changeParent, and
                    // clearing removes inward subtask links and renumbers the old parent's
                    // subtasks.
                    Issue oldValue = issue.getParentObject();
                    Issue newValue = null;
                    if (!value.isEmpty()) newValue = issueManager.getIssueObject(value);
                    if (!value.isEmpty() && newValue == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraIssueNotFound");
                        continue;
                    }
                    if (!safeEquals(oldValue, newValue)) {
                        if (newValue != null) {
                            if (oldValue != null) {
                                versionSpecific.changeParent(issue, newValue, user);
                            } else {
                                subTaskManager.createSubTaskIssueLink(newValue, issue, safeGet(user));
                            }
                        } else {
                            Collection<IssueLink> inwardLinks = issueLinkManager.getInwardLinks(issue.getId());
                            for (IssueLink issueLink : inwardLinks) {
                                if (issueLink.getIssueLinkType().isSubTaskLinkType()) {
                                    issueLinkManager.removeIssueLink(issueLink, safeGet(user));
                                }
                            }
                            if (oldValue != null) subTaskManager.resetSequences(oldValue);
                        }
                        bChanged = true;
                    }
                } else if (key.equals("components")) {
                    // Component IDs must exist and belong to the issue's project; any error skips
                    // the whole key.
                    String[] components;
                    if (value.isEmpty()) {
                        components = new String[0];
                    } else {
                        components = value.split(";");
                    }
                    ArrayList<Long> ids = new ArrayList<Long>();
                    errors.resetChanged();
                    Project projectObject = issue.getProjectObject();
                    if (projectObject == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/ProjectNotSetOnIssue");
                        continue;
                    }
                    Long projectID = projectObject.getId();
                    for (String id : components) {
                        Long componentID = Long.parseLong(id);
                        ProjectComponent projectComponent = null;
                        try {
                            projectComponent = this.projectComponentManager.find(componentID);
                        } catch (EntityNotFoundException e) { }
                        if (projectComponent == null) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchComponent", id);
                        } else if (!projectComponent.getProjectId().equals(projectID)) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/ComponentNotValidForProject", projectComponent.getName(), projectObject.getName());
                        } else {
                            ids.add(componentID);
                        }
                    }
                    if (errors.getChanged()) continue;
                    try {
                        if (versionSpecific.setIssueComponents(issue, ids)) {
                            bChanged = true;
                        }
                    } catch (EntityNotFoundException e) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/SettingComponentsFailed", RenrevikServiceImpl.getExceptionError(e, false));
                    }
                    
                } else if (key.equals("versions")) {
                    // Sent IDs are validated first; any invalid ID skips the key, and affected
                    // versions are then compared without archived ones.
                    errors.resetChanged();
                    ArrayList<Long> ids = getVersionIDs(key, value, issue, errors, false);
                    if (errors.getChanged()) continue;
                    Collection<Version> newValue = this.versionManager.getVersions(ids);
                    Collection<Version> oldValue = filterVersionsByUnarchived(getAffectedVersions(issue));
                    if (!safeEquals(oldValue, newValue)) {
                        oldValue = filterVersionsByArchivedFromRenrevik(oldValue);
                        oldValue.removeAll(newValue);
                        issue.setAffectedVersions(oldValue);
                        issue.setAffectedVersions(newValue);
                        bChanged = true;
                    }
                } else if (key.equals("fixVersions")) {
                    errors.resetChanged();
                    ArrayList<Long> ids = getVersionIDs(key, value, issue, errors, false);
                    if (errors.getChanged()) continue;
                    Collection<Version> oldValue = getFixVersions(issue);
                    Collection<Version> newValue = filterVersionsByUnarchived(this.versionManager.getVersions(ids));
                    if (!safeEquals(oldValue, newValue)) {
                        oldValue = filterVersionsByArchivedFromRenrevik(oldValue);
                        oldValue.removeAll(newValue);
                        issue.setFixVersions(oldValue);
                        issue.setFixVersions(newValue);
                        bChanged = true;
                    }
                } else if (key.equals("created")) {
                    // Creation time arrives in seconds; an empty value leaves it unchanged and is
                    // only logged on updates.
                    Timestamp oldValue = issue.getCreated();
                    Timestamp newValue = null;
                    if (!value.isEmpty()) {
                        newValue = new Timestamp(Long.parseLong(value)*1000);
                        if (!safeEquals(oldValue, newValue)) {
                            issue.setCreated(newValue);
                            bChanged = true;
                        }
                    } else {
                        if (isUpdate) logger.info("Created update from Renrevik not valid: " + key);
                    }
                } else if (key.equals("resolutiondate")) {
                    // Resolution date in seconds; an empty value clears it.
                    Timestamp oldValue = issue.getResolutionDate();
                    Timestamp newValue = null;
                    if (!value.isEmpty()) {
                        newValue = new Timestamp(Long.parseLong(value)*1000);
                    }
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setResolutionDate(newValue);
                        bChanged = true;
                    }
                } else if (key.equals("renrevikID")) {
                    
                } else if (key.equals("renrevikProjectID")) {
                    
                } else if (key.equals("renrevikOriginates")) {
                    
                } else if (key.equals("createdBy")) {
                    
                } else {
                    
                }
            }
        }
        return bChanged;
    }
	
	/**
	 * Gives every custom field of the issue not in setCustomValue its configured default; empty
	 * list defaults are skipped and fields with no config for the issue are left alone.
	 */
	public void setDefaultIssueValues(MutableIssue issue, Set<String> setCustomValue)
	{
		List<CustomField> allFields = customFieldManager.getCustomFieldObjects(issue);
		for(CustomField customField:allFields)
		{
			if(setCustomValue.contains(customField.getId()))
				continue;

			RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());
			FieldConfig fieldConfig = customField.getRelevantConfig(issue);
			if(fieldConfig != null)
			{
				Object defaultValue = safeGet(customFieldType).getDefaultValue(fieldConfig);
				if(defaultValue != null)
				{
					if(defaultValue instanceof ArrayList< ? >)
					{
						if(!((ArrayList< ? >)defaultValue).isEmpty())
							issue.setCustomFieldValue(customField, defaultValue);
					}
					else
						issue.setCustomFieldValue(customField, defaultValue);
				}
			}
		}
	}

	/**
	 * Creates a Jira issue from a Renrevik task in two setIssueValues passes: the first sets
	 * project and type on the unsaved issue and queues the rest, the issue is created, then the
	 * second pass, defaults and the change marker are applied and saved. Returns key, project,
	 * comment ID pairs and errors.
	 */
	public RenrevikServiceImpl.RenrevikMessage createIssue(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		RenrevikVersionSpecificImp.User integrationUser = getIntegrationUser();
		RenrevikVersionSpecificImp.User user = integrationUser;
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;createIssue");
		RenrevikServiceImpl.RenrevikMessage retMessage = ret.f_CreateChild("return");
		RenrevikServiceImpl.RenrevikErrors retErrors = new RenrevikServiceImpl.RenrevikErrors();
		
		RenrevikServiceImpl.RenrevikMessage issue = message.f_GetChild("issue");
		MutableIssue newIssue = issueFactory.getIssue();
		
		// The issue has no stored data yet, so a fresh record is made and marked as created from
		// Renrevik before the issue exists.
		RenrevikInternalData internalData = getIssueInternalData(newIssue);
		internalData.createdInJira = false;
		setIssueInternalData(newIssue, internalData);

		String renrevikID = issue.f_GetValue("renrevikID");
		String renrevikProjectID = issue.f_GetValue("renrevikProjectID");
		String renrevikHost = message.f_GetValue("renrevikHost");
		String createdBy = issue.f_GetValue("createdBy");

		// The issue is written as the Renrevik creator when such a Jira user exists, otherwise as
		// the integration user.
		RenrevikVersionSpecificImp.User realUser = userManager.getUser(createdBy);
		if(realUser != null)
			user = realUser;

		RenrevikPerProjectInternalData perProjectInternalData = getIssuePerProjectInternalData(newIssue);
		Map<Integer, RenrevikPerProjectInternalDataNode> perProjectData = perProjectInternalData.getHostData(renrevikHost, true);
		RenrevikPerProjectInternalDataNode newNode = new RenrevikPerProjectInternalDataNode();
		newNode.renrevikID = Integer.parseInt(renrevikID);
		perProjectData.put(Integer.parseInt(renrevikProjectID), newNode);
		setIssuePerProjectInternalData(newIssue, perProjectInternalData);

		RenrevikServiceImpl.RenrevikMessage needCreateParams = new RenrevikServiceImpl.RenrevikMessage("needCreateParams");
		Priority defaultPriority = constantsManager.getDefaultPriorityObject();
		// An empty priority in the message is replaced by the default so setIssueValues sets it;
		// with no priority key the default is set directly.
		if(defaultPriority != null)
		{
			String idToSet = defaultPriority.getId();
			if(issue.f_HasChild("priority"))
			{
				if(issue.f_GetValue("priority").isEmpty())
					issue.f_SetValue("priority", idToSet);
			}
			else
				newIssue.setPriorityId(idToSet);
		}

		Set<String> setCustomValue = new TreeSet<String>();
		setIssueValues(newIssue, issue, user, false, retErrors, needCreateParams, setCustomValue);

		// 11 is the create issue permission
		RenrevikVersionSpecificImp.User createUser = user;
		// Falls back to the integration user; if that user also lacks the permission, it is
		// granted on the project's first permission scheme and the create runs as that user.
		if(!permissionManager.hasPermission(11, newIssue.getProjectObject(), versionSpecific.getApplicationUser(createUser)))
		{
			createUser = integrationUser;
			if(!permissionManager.hasPermission(11, newIssue.getProjectObject(), versionSpecific.getApplicationUser(createUser)))
			{
				List<GenericValue> schemes = permissionSchemeManager.getSchemes(newIssue.getProject());
				if(!schemes.isEmpty())
					permissionManager.addPermission(11, schemes.get(0), safeGet(integrationUser).getName(), "user");
			}
		}
		versionSpecific.createIssue(createUser, newIssue);
		// After creation the stored task ID is still "uncreated", which getIssueInternalData
		// accepts, so the record is read back and given the real key.
		internalData = getIssueInternalData(newIssue);
		internalData.taskID = newIssue.getKey();
		setIssueInternalData(newIssue, internalData);

		perProjectInternalData.taskID = newIssue.getKey();
		setIssuePerProjectInternalData(newIssue, perProjectInternalData);

		RenrevikPerProjectInternalData persistantPerProjectInternalData = getIssuePersistantPerProjectInternalData(newIssue);
		Map<Integer, RenrevikPerProjectInternalDataNode> persistantPerProjectData = persistantPerProjectInternalData.getHostData(renrevikHost, true);
		RenrevikPerProjectInternalDataNode persistantNode = new RenrevikPerProjectInternalDataNode();
		persistantNode.renrevikID = Integer.parseInt(renrevikID);
		persistantPerProjectData.put(Integer.parseInt(renrevikProjectID), persistantNode);
		setIssuePersistantPerProjectInternalData(newIssue, persistantPerProjectInternalData);

		// The second pass runs on the created issue with no queue, so all remaining fields are
		// applied now.
		setIssueValues(newIssue, needCreateParams, user, false, retErrors, null, setCustomValue);

		setDefaultIssueValues(newIssue, setCustomValue);

		// The marker is written before the save, so this update's history shows it came from
		// Renrevik.
		markIssueChangedinRenrevik(newIssue, issue);
		issueManager.updateIssue(safeGet(user), newIssue, EventDispatchOption.ISSUE_UPDATED, false);

		// Counts toward the current full update, if one is running.
		issueMapped(renrevikHost, newIssue.getKey(), Integer.parseInt(renrevikProjectID), issue.f_GetValue("renrevikOriginates").equals("1"));

		makeIssueStruct(newIssue, retMessage);
		
		if(issue.f_HasChild("comments"))
		{
			RenrevikServiceImpl.RenrevikMessage comments = issue.f_GetChild("comments");
			updateComments(newIssue, comments, retMessage);
		}
		
		if(issue.f_HasChild("remainingcomments"))
		{
			String comments = issue.f_GetValue("remainingcomments");
			deleteComments(newIssue.getKey(), comments);
		}
		
		retMessage.f_SetChild("errors", retErrors.errors);

        return ret;
	}
	
	// Compares dates with second precision
	boolean safeDateEquals(Date leftDate, Date rightDate)
	{
		// Both times are divided by 1000, so 1000 ms and 1999 ms are equal while 999 ms and 1000
		// ms are not.
		if(leftDate == null && rightDate == null)
			return true;
		if(leftDate != null && rightDate == null)
			return false;
		if(leftDate == null && rightDate != null)
			return false;
		
		long leftTime = leftDate.getTime() / 1000l;
		long rightTime = rightDate.getTime() / 1000l;
		
		return leftTime == rightTime;
	}

	/**
	 * Applies comments keyed by ID: "RENREVIK-n" creates a comment and reports "n;jiraId" under
	 * comments; a numeric Jira ID updates author, body and creation date where they differ, or
	 * creates a new comment when the ID belongs to another issue or to none. Times are seconds.
	 */
	public void updateComments(MutableIssue issue, RenrevikServiceImpl.RenrevikMessage comments, RenrevikServiceImpl.RenrevikMessage retMessage) throws Exception
	{
		for(Map.Entry<String, RenrevikServiceImpl.RenrevikMessage> commentEntry : comments.m_Children.entrySet())
		{
			String id = commentEntry.getKey();
			RenrevikServiceImpl.RenrevikMessage commentMessage = commentEntry.getValue();
			String renrevikCreatedByUser = null;
			if(commentMessage.f_HasChild("author"))
				renrevikCreatedByUser = commentMessage.f_GetValue("author");
			String body = null;
			if(commentMessage.f_HasChild("body"))
				body = commentMessage.f_GetValue("body");
			String renrevikDate = null;
			if(commentMessage.f_HasChild("date"))
				renrevikDate = commentMessage.f_GetValue("date");
			String updatedByUser = null;
			if(commentMessage.f_HasChild("updateauthor"))
				updatedByUser = commentMessage.f_GetValue("updateauthor");
			String renrevikUpdatedDate = null;
			if(commentMessage.f_HasChild("updatedate"))
				renrevikUpdatedDate = commentMessage.f_GetValue("updatedate");
			
			Date date = renrevikDate != null ? new Date(Long.parseLong(renrevikDate) * 1000l) : null;
			Date updateDate = renrevikUpdatedDate != null ? new Date(Long.parseLong(renrevikUpdatedDate) * 1000l) : null;

			String renrevikId = null;
			boolean bCreate = false;
			
			// "RENREVIK-" is nine characters, so the rest is the Renrevik comment ID.
			if(id.startsWith("RENREVIK-"))
			{
				bCreate = true;
				renrevikId = id.substring(9);
			}
			else
			{
				MutableComment comment = commentManager.getMutableComment(Long.valueOf(id));
				
				if(comment != null && comment.getIssue() != null && comment.getIssue().getKey().equals(issue.getKey()))
				{
					boolean bUpdated = false;
					boolean bCommentUpdate = false;
					if(renrevikCreatedByUser != null && !safeEquals(versionSpecific.getCommentAuthorString(comment), renrevikCreatedByUser))
					{
						bUpdated = true;
						versionSpecific.setCommentAuthorString(comment, renrevikCreatedByUser);
					}
					if(body != null && !safeEquals(comment.getBody(), body))
					{
						bUpdated = true;
						bCommentUpdate = true;
						comment.setBody(body);
					}
					Date currentDate = comment.getCreated();
					if(date != null && !safeDateEquals(currentDate, date))
					{
						bUpdated = true;
						comment.setCreated(date);
					}
					if(bUpdated)
					{
						// Update author and update time are applied only when the body changed.
						if(bCommentUpdate)
						{
							if(updatedByUser != null)
							{
								versionSpecific.setCommentUpdateAuthorString(comment, updatedByUser);
							}
							if(updateDate != null)
								comment.setUpdated(updateDate);
						}

						versionSpecific.commentManager.update(comment, true);
					}
				}
				else
					bCreate = true;
			}
			
			if(bCreate)
			{
				Comment comment = versionSpecific.commentManager.create(issue, renrevikCreatedByUser, body, null, null, date, true);
				RenrevikServiceImpl.RenrevikMessage returnComments = retMessage.f_CreateChild("comments");
				if(renrevikId != null)
					returnComments.f_CreateChild(renrevikId + ";" + Long.toString(comment.getId()));
			}
		}
	}

	/**
	 * Writes the marker as the previous count plus one followed by every key of expectedValues
	 * whose regenerated value equals what Renrevik sent, e.g. "4; summary" may become "5; summary;
	 * priority". generateIssueMessage reads these keys from history to flag successful Renrevik
	 * changes.
	 */
	void markIssueChangedinRenrevik(MutableIssue issue, RenrevikServiceImpl.RenrevikMessage expectedValues) throws Exception
	{
		String oldChanged = (String)issue.getCustomFieldValue(renrevikChangedFromRenrevik);
		StringBuilder changed = new StringBuilder();

		if(oldChanged == null)
			changed.append("1");
		else
		{
			// Only the count before the first ';' is kept; earlier keys are discarded.
			String[] split = oldChanged.split(";", 2);
			if(split != null && split.length > 0)
				changed.append(new Long(Long.parseLong(split[0]) + 1).toString());
			else
				changed.append("1");
		}

		// Reads the issue object's in-memory values with history skipped, so unsaved changes are
		// compared.
		RenrevikServiceImpl.RenrevikMessage actualValues = generateIssueMessage(issue, -1l, true);
		
		for(Map.Entry<String, RenrevikServiceImpl.RenrevikMessage> value : expectedValues.m_Children.entrySet())
		{
			RenrevikServiceImpl.RenrevikMessage actualValue = actualValues.f_TryGetChild(value.getKey());
			if(actualValue != null && actualValue.m_Value.equals(value.getValue().m_Value))
			{
				changed.append("; ");
				changed.append(value.getKey());
			}
		}

		issue.setCustomFieldValue(renrevikChangedFromRenrevik, changed.toString());
	}

	/**
	 * Applies "peruser" updates, each as its user, then "global" mapping data, then comments.
	 * Per-user errors go under errors keyed by the user entry name; a missing issue returns an
	 * empty response.
	 */
	public RenrevikServiceImpl.RenrevikMessage updateIssue(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;updateIssue");
		RenrevikServiceImpl.RenrevikMessage retMessage = ret.f_CreateChild("return");
		RenrevikServiceImpl.RenrevikMessage retErrors = retMessage.f_CreateChild("errors");
		
		MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
		if(issue == null)
			return ret;

		RenrevikServiceImpl.RenrevikMessage updates = message.f_GetChild("updates");
		
		if(updates.f_HasChild("peruser"))
		{
			RenrevikServiceImpl.RenrevikMessage perUser = updates.f_GetChild("peruser");
			for(Map.Entry<String, RenrevikServiceImpl.RenrevikMessage> userUpdates : perUser.m_Children.entrySet())
			{
				RenrevikVersionSpecificImp.User user = null;
				String userName = userUpdates.getKey();
				// Entries named "JIRA-name" run as that Jira user; any other entry or unknown name
				// runs with a null user.
				if(userName.startsWith("JIRA-"))
				{
					String remoteUserName = userName.substring(5);
					if (!remoteUserName.isEmpty())
					{
						RenrevikVersionSpecificImp.User realUser = userManager.getUser(remoteUserName);
						if(realUser != null)
							user = realUser;
					}
				}
				RenrevikServiceImpl.RenrevikErrors errors = new RenrevikServiceImpl.RenrevikErrors();
				
				boolean bChanged = setIssueValues(issue, userUpdates.getValue(), user, true, errors, null, null);
				if (!errors.isEmpty())
					retErrors.f_SetChild(userName, errors.errors);

				if(bChanged)
				{
					markIssueChangedinRenrevik(issue, userUpdates.getValue());
					issueManager.updateIssue(safeGet(user), issue, EventDispatchOption.ISSUE_UPDATED, false);
				}
			}
		}
		
		if(updates.f_HasChild("global"))
		{
			RenrevikServiceImpl.RenrevikMessage global = updates.f_GetChild("global");
			
			boolean bChanged = false;
			
			// Records this issue's Renrevik ID for the host and project in both the current and
			// persistent mapping fields, and marks the issue as mapped for a running full update.
			if(global.f_HasChild("renrevikID"))
			{
				Integer renrevikID = Integer.parseInt(global.f_GetValue("renrevikID"));
				Integer renrevikProjectID = Integer.parseInt(global.f_GetValue("renrevikProjectID"));
				String renrevikHost = message.f_GetValue("renrevikHost");
				
				RenrevikPerProjectInternalData perProjectInternalData = getIssuePerProjectInternalData(issue);
				Map<Integer, RenrevikPerProjectInternalDataNode> perProjectData = perProjectInternalData.getHostData(renrevikHost, true);
				RenrevikPerProjectInternalDataNode newNode = perProjectData.get(renrevikProjectID);
				if(newNode == null || !newNode.renrevikID.equals(renrevikID))
				{
					if(newNode == null)
					{
						newNode = new RenrevikPerProjectInternalDataNode();
						perProjectData.put(renrevikProjectID, newNode);
					}
					
					newNode.renrevikID = renrevikID;
					
					setIssuePerProjectInternalData(issue, perProjectInternalData);
					bChanged = true;
				}
				
				RenrevikPerProjectInternalData persistantPerProjectInternalData = getIssuePersistantPerProjectInternalData(issue);
				Map<Integer, RenrevikPerProjectInternalDataNode> persistantPerProjectData = persistantPerProjectInternalData.getHostData(renrevikHost, true);
				RenrevikPerProjectInternalDataNode persistantNode = persistantPerProjectData.get(renrevikProjectID);
				if(persistantNode == null || !persistantNode.renrevikID.equals(renrevikID))
				{
					if(persistantNode == null)
					{
						persistantNode = new RenrevikPerProjectInternalDataNode();
						persistantPerProjectData.put(renrevikProjectID, persistantNode);
					}
					
					persistantNode.renrevikID = renrevikID;
					
					setIssuePersistantPerProjectInternalData(issue, persistantPerProjectInternalData);
					bChanged = true;
				}

				issueMapped(renrevikHost, issue.getKey(), renrevikProjectID, global.f_GetValue("renrevikOriginates").equals("1"));
				// Writing back what getIssueInternalData returns stores a corrected record when
				// the stored task ID belongs to an older key.
				if(setIssueInternalData(issue, getIssueInternalData(issue)))
					bChanged = true;
			}
			
			if(bChanged)
			{
				// An empty expected set gives a marker holding only the new count.
				markIssueChangedinRenrevik(issue, new RenrevikServiceImpl.RenrevikMessage());
				issueManager.updateIssue(null, issue, EventDispatchOption.ISSUE_UPDATED, false);
			}
		}

		if(updates.f_HasChild("comments"))
		{
			RenrevikServiceImpl.RenrevikMessage comments = updates.f_GetChild("comments");
			updateComments(issue, comments, retMessage);
		}

		if(updates.f_HasChild("remainingcomments"))
		{
			String comments = updates.f_GetValue("remainingcomments");
			deleteComments(issue.getKey(), comments);
		}
		
		return ret;
	}

	private void makeIssueStruct(Issue issue, RenrevikServiceImpl.RenrevikMessage message)
	{
		message.f_SetValue("key", issue.getKey());
		Project projectObject = issue.getProjectObject();
		if(projectObject != null)
			message.f_SetValue("project", projectObject.getKey());
		else
			message.f_SetValue("project", "");
	}

	public String getWorkflowName(Issue issue)
	{
		return workflowManager.getWorkflow(issue).getName();
	}

	/**
	 * Adds renrevikIDs from the current per-project mappings and renrevikOldIDs from the
	 * persistent ones, each as host to project ID to Renrevik ID.
	 */
	void setRenrevikIDs(Issue issue, RenrevikServiceImpl.RenrevikMessage message)
	{
		RenrevikServiceImpl.RenrevikMessage renrevikIDs = message.f_CreateChild("renrevikIDs");
		RenrevikPerProjectInternalData perProjectData = getIssuePerProjectInternalData(issue);
		for(Map.Entry<String, Map<Integer, RenrevikPerProjectInternalDataNode>> host : perProjectData.hostData.entrySet())
		{
			RenrevikServiceImpl.RenrevikMessage renrevikHost = renrevikIDs.f_CreateChild(host.getKey());
			Map<Integer, RenrevikPerProjectInternalDataNode> projects = host.getValue();
			for(Map.Entry<Integer, RenrevikPerProjectInternalDataNode> project : projects.entrySet())
				renrevikHost.f_SetValue(Integer.toString(project.getKey()), Integer.toString(project.getValue().renrevikID));
		}

		RenrevikServiceImpl.RenrevikMessage renrevikOldIDs = message.f_CreateChild("renrevikOldIDs");
		RenrevikPerProjectInternalData persistantPerProjectData = getIssuePersistantPerProjectInternalData(issue);
		for(Map.Entry<String, Map<Integer, RenrevikPerProjectInternalDataNode>> host : persistantPerProjectData.hostData.entrySet())
		{
			RenrevikServiceImpl.RenrevikMessage renrevikHost = renrevikOldIDs.f_CreateChild(host.getKey());
			Map<Integer, RenrevikPerProjectInternalDataNode> projects = host.getValue();
			for(Map.Entry<Integer, RenrevikPerProjectInternalDataNode> project : projects.entrySet())
				renrevikHost.f_SetValue(Integer.toString(project.getKey()), Integer.toString(project.getValue().renrevikID));
		}
	}

    
    // Maps a change-log field name to the field identifiers that are affected by the change
    public List<String> getFieldIDsFromChangeLog(String fieldValue, String fieldTypeString)
    {
        List<String> ret = new ArrayList<String>();
        if(fieldTypeString.equals("custom"))
        {
            CustomField customField = customFieldManager.getCustomFieldObjectByName(fieldValue);
            if(customField != null)
            {
                // A change to renrevikInternalID is reported as an assignee change. A change to
                // renrevikPerProjectInternalID yields no field ID at all.
                if(customField.equals(renrevikInternalID))
                    ret.add("assignee");
                else if(!customField.equals(renrevikPerProjectInternalID))
                    ret.add(customField.getId());
            }
        }
        else if(fieldValue.equals("Project") || fieldValue.equals("project"))
            ret.add("projectissuetype");
        else if(fieldValue.equals("Key") || fieldValue.equals("issuekey"))
        {
            // A key change is reported for the key itself and for the URL and attachment values
            // sent with it.
            ret.add("issuekey");
            ret.add("url");
            ret.add("attachment");
        }
        else if(fieldValue.equals("issuetype"))
        {
            // An issue type change can migrate the workflow in setIssueValues, so status and
            // resolution are reported as well.
            ret.add("projectissuetype");
            ret.add("workflow");
            ret.add("status");
            ret.add("resolution");
        }
        else if(fieldValue.equals("attachment") || fieldValue.equals(versionSpecific.getFieldName("attachment")))
            ret.add("attachment");
        else if(fieldValue.equals("priority") || fieldValue.equals(versionSpecific.getFieldName("priority")))
            ret.add("priority");
        else if(fieldValue.equals("resolution") || fieldValue.equals(versionSpecific.getFieldName("resolution")))
        {
            ret.add("workflow");
            ret.add("status");
            ret.add("resolution");
            ret.add("resolutiondate");
        }
        else if(fieldValue.equals("status") || fieldValue.equals(versionSpecific.getFieldName("status")))
        {
            ret.add("workflow");
            ret.add("status");
            ret.add("resolution");
        }
        else if(fieldValue.equals("timeoriginalestimate") || fieldValue.equals(versionSpecific.getFieldName("timeoriginalestimate")))
        {
            ret.add("timeoriginalestimate");
            ret.add("timeestimate");
        }
        else if(fieldValue.equals("timeestimate") || fieldValue.equals(versionSpecific.getFieldName("timeestimate")))
        {
            ret.add("timeestimate");
            ret.add("timeoriginalestimate");
        }
        else if(fieldValue.equals("timespent") || fieldValue.equals(versionSpecific.getFieldName("timespent")))
            ret.add("timespent");
        else if(fieldValue.equals("description") || fieldValue.equals(versionSpecific.getFieldName("description")))
            ret.add("description");
        else if(fieldValue.equals("summary") || fieldValue.equals(versionSpecific.getFieldName("summary")))
            ret.add("summary");
        else if(fieldValue.equals("environment") || fieldValue.equals(versionSpecific.getFieldName("environment")))
            ret.add("environment");
        else if(fieldValue.equals("duedate") || fieldValue.equals(versionSpecific.getFieldName("duedate")))
            ret.add("duedate");
        else if(fieldValue.equals("updated") || fieldValue.equals(versionSpecific.getFieldName("updated")))
        {
            // A change of the update time maps to no field
        }
        else if(fieldValue.equals("assignee") || fieldValue.equals(versionSpecific.getFieldName("assignee")))
            ret.add("assignee");
        else if(fieldValue.equals("components") || fieldValue.equals(versionSpecific.getFieldName("components")) || fieldValue.equals("Component"))
            ret.add("components");
        else if(fieldValue.equals("labels") || fieldValue.equals(versionSpecific.getFieldName("labels")))
            ret.add("labels");
        else if(fieldValue.equals("versions") || fieldValue.equals(versionSpecific.getFieldName("versions")) || fieldValue.equals("Version"))
        {
            ret.add("versions");
            ret.add("versionsArchived");
        }
        else if(fieldValue.equals("fixVersions") || fieldValue.equals("Fix Version") || fieldValue.equals(versionSpecific.getFieldName("fixVersions")))
        {
            ret.add("fixVersions");
            ret.add("fixVersionsArchived");
        }
        else if(fieldValue.equals("reporter") || fieldValue.equals(versionSpecific.getFieldName("reporter")))
            ret.add("reporter");
        return ret;
    }

    /**
     * Reads the "jira.baseurl" application property.
     */
    public String getBaseURL()
    {
        return applicationProperties.getString("jira.baseurl");
    }
    
    /**
     * DecimalFormat instances must not be shared across threads, so each thread gets its own. The
     * pattern keeps at least one decimal with a '.' separator, e.g. 2.0 prints "2.0" and 0.25
     * prints "0.25".
     */
    private final ThreadLocal<DecimalFormat> doubleFormatter = new ThreadLocal<DecimalFormat>(){

        @Override
        protected DecimalFormat initialValue()
        {
            NumberFormat format = DecimalFormat.getInstance(Locale.US);
            if(format instanceof DecimalFormat)
            {
                ((DecimalFormat)format).applyPattern("#0.0#");
                ((DecimalFormat)format).setMinimumIntegerDigits(1);
                ((DecimalFormat)format).setMinimumFractionDigits(1);
                ((DecimalFormat)format).setMaximumFractionDigits(1000);
                ((DecimalFormat)format).setMaximumIntegerDigits(1000);
                return (DecimalFormat)format;
            }
            else
                return null;
        }
    };

    /**
     * Custom field ID to option value to option ID; getCustomFieldValue uses it when a field has
     * no config for the issue.
     */
    public Map<String, Map<String, Long>> m_CustomDropFieldNameToID;
    
    /**
     * Field key to the IDs of calculated custom fields depending on it, filled by
     * updateFieldCacheForField.
     */
    public Map<String, Set<String>> m_CalculatedFieldDependencies;
    
    /**
     * Falls back to Double.toString if the locale formatter is not a DecimalFormat.
     */
    public String doubleToString(Double value)
    {
        DecimalFormat formatter = doubleFormatter.get();
        if(formatter != null)
        {
            return formatter.format(value);
        }
        else
        {
            return value.toString();
        }
    }

    /**
     * Builds a full snapshot of an issue as a "createIssue" message: built-in fields, comments,
     * attachments, custom fields and, when historyStartTime is not negative, a "lastupdated" child
     * per field from newer change history. bFromIssue reads in-memory custom field values instead
     * of stored ones. Durations are hours, times seconds.
     */
    public RenrevikServiceImpl.RenrevikMessage generateIssueMessage(Issue issue, Long historyStartTime, boolean bFromIssue) throws Exception {
	RenrevikServiceImpl.RenrevikMessage message = new RenrevikServiceImpl.RenrevikMessage("createIssue");
	message.f_SetValue("id", issue.getKey());

	RenrevikVersionSpecificImp.User jirareporter = versionSpecific.getIssueReporter(issue);
	if (jirareporter != null)
	    message.f_SetValue("reporter", safeGet(jirareporter).getName());
	else
	    message.f_SetValue("reporter", "");

	// The assignee goes out as "name;extra;extra" from the internal data, or as the
	// "###INVALID###" marker when Jira has no assignee and that marker is stored.
	RenrevikVersionSpecificImp.User jiraassignee = versionSpecific.getIssueAssignee(issue);
	if (jiraassignee != null) {
	    String allAssigned = safeGet(jiraassignee).getName();
	    RenrevikInternalData data = getIssueInternalData(issue);
	    if (data.extraAssign != null) {
		for (String extraAssignee : data.extraAssign) {
		    allAssigned = allAssigned + ";" + extraAssignee;
		}
	    }
	    message.f_SetValue("assignee", allAssigned);
	} else {
	    RenrevikInternalData data = getIssueInternalData(issue);
	    if (data.extraAssign != null && data.extraAssign.length == 1 && data.extraAssign[0].equals("###INVALID###")) {
		message.f_SetValue("assignee", "###INVALID###");
	    } else
		message.f_SetValue("assignee", "");
	}
	// Sent as "projectKey;issueTypeId", the form setIssueValues reads.
	message.f_SetValue("projectissuetype",
		issue.getProjectObject().getKey() + ";" + issue.getIssueTypeObject().getId());
	String baseUrl = applicationProperties.getString("jira.baseurl");
	message.f_SetValue("url", baseUrl + "/browse/" + issue.getKey());
	setRenrevikIDs(issue, message);
	String jiraServer = "?jiraserver?";
	try {
	    // server is the host plus ":port" when the base URL has an explicit port; getPort returns
	    // -1 otherwise. A malformed base URL leaves "?jiraserver?".
	    URL serverUrl = new URL(baseUrl);
	    int port = serverUrl.getPort();
	    jiraServer = serverUrl.getHost() + (port > 0 ? ":" + serverUrl.getPort() : "");
	} catch (MalformedURLException e) {
	}

	message.f_SetValue("server", jiraServer);
	message.f_SetValue("workflow", getWorkflowName(issue));
	RenrevikServiceImpl.RenrevikMessage outFields = message;
	{
	    String summary = issue.getSummary();
	    outFields.f_SetValue("summary", summary);
	}
	{
	    outFields.f_SetValue("status", issue.getStatusObject().getName());
	}
	{
	    // Seconds to hours, e.g. 5400 gives "1.5".
	    Long originalEstimate = issue.getOriginalEstimate();
	    if (originalEstimate != null)
		outFields.f_SetValue("timeoriginalestimate", doubleToString(originalEstimate.doubleValue() / 3600.0));
	}
	{
	    Long estimate = issue.getEstimate();
	    if (estimate != null)
		outFields.f_SetValue("timeestimate", doubleToString(estimate.doubleValue() / 3600.0));
	}
	{
	    Priority priority = issue.getPriorityObject();
	    if (priority != null) {
		outFields.f_SetValue("priority", priority.getId());
	    }
	}
	{
	    Resolution resolution = issue.getResolutionObject();
	    if (resolution != null) {
		outFields.f_SetValue("resolution", resolution.getId());
	    }
	}
	{
	    String description = issue.getDescription();
	    if (description != null && description.length() > 0) {
		outFields.f_SetValue("description", description);
	    }
	}
	{
	    String environment = issue.getEnvironment();
	    if (environment != null && environment.length() > 0) {
		outFields.f_SetValue("environment", environment);
	    }
	}
	{
	    Issue parentIssue = issue.getParentObject();
	    if (parentIssue != null) {
		outFields.f_SetValue("parentIssue", parentIssue.getKey());
	    }
	}
	{
	    Timestamp dueDate = issue.getDueDate();
	    if (dueDate != null) {
		// The zone offset is added back, the inverse of parseDateStringFromRenrevik: 82800000 ms
		// one hour ahead of UTC gives 86400.
		int offset = TimeZone.getDefault().getOffset(dueDate.getTime()) / 1000;
		Long newTime = dueDate.getTime() / 1000 + offset;
		outFields.f_SetValue("duedate", Long.toString(newTime));
	    }
	}
	{
	    Timestamp updated = issue.getUpdated();
	    if (updated != null) {
		outFields.f_SetValue("updated", Long.toString(updated.getTime() / 1000));
	    }
	}
	{
	    Timestamp created = issue.getCreated();
	    if (created != null) {
		outFields.f_SetValue("created", Long.toString(created.getTime() / 1000));
	    }
	}
	{
	    Timestamp resolutionDate = issue.getResolutionDate();
	    if (resolutionDate != null) {
		outFields.f_SetValue("resolutiondate", Long.toString(resolutionDate.getTime() / 1000));
	    }
	}
	{
	    Long timeSpent = issue.getTimeSpent();
	    if (timeSpent != null)
		outFields.f_SetValue("timespent", doubleToString(timeSpent.doubleValue() / 3600.0));
	}

	{
	    Collection<Long> components = versionSpecific.getComponents(issue);
	    if (components != null && !components.isEmpty()) {
		StringBuilder cmps = new StringBuilder();
		for (Long id : components) {
		    if (cmps.length() > 0)
			cmps.append(";");
		    cmps.append(id);
		}
		outFields.f_SetValue("components", cmps.toString());
	    }
	}

	{
	    // Labels are sent as CRLF-separated link tags pointing at a label search, each label
	    // URL-encoded in UTF-8, so "a b" appears as "a+b" in the query.
	    Set<String> labels = versionSpecific.getLabels(issue);
	    if (labels != null && !labels.isEmpty()) {
		StringBuilder labelsString = new StringBuilder();

		for (String label : labels) {
		    if (labelsString.length() > 0)
			labelsString.append("\r\n");

		    String labelUrl = baseUrl + "/secure/IssueNavigator.jspa?reset=true&jqlQuery=labels+%3D+%22" + URLEncoder.encode(label, StandardCharsets.UTF_8)
			    + "%22";

		    labelsString.append("<URL=\"" + labelUrl + "\">" + label + "</URL>");
		}
		outFields.f_SetValue("labels", labelsString.toString());
	    }
	}

	{
	    // Unarchived and Renrevik-archived version IDs go under versions and Jira-archived IDs
	    // under versionsArchived, each ';'-joined in ID order.
	    Collection<Version> affectsVersions = filterVersionsByUnarchived(getAffectedVersions(issue));
	    if (affectsVersions != null && !affectsVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : affectsVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("versions", vers.toString());
	    }
	}

	{
	    Collection<Version> affectsVersions = filterVersionsByArchived(getAffectedVersions(issue));
	    if (affectsVersions != null && !affectsVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : affectsVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("versionsArchived", vers.toString());
	    }
	}

	{
	    Collection<Version> fixVersions = filterVersionsByUnarchived(getFixVersions(issue));
	    if (fixVersions != null && !fixVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : fixVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("fixVersions", vers.toString());
	    }
	}

	{
	    Collection<Version> fixVersions = filterVersionsByArchived(getFixVersions(issue));
	    if (fixVersions != null && !fixVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : fixVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("fixVersionsArchived", vers.toString());
	    }
	}

	{
	    List<Comment> comments = commentManager.getComments(issue);
	    // A comments child is always present, empty when the issue has none, with every comment
	    // keyed by its ID.
	    RenrevikServiceImpl.RenrevikMessage comsNode = outFields.f_CreateChild("comments");
	    if (comments != null && !comments.isEmpty()) {
		for (Comment comment : comments) {
		    RenrevikServiceImpl.RenrevikMessage comNode = comsNode
			    .f_CreateChild(Long.toString(comment.getId()));
		    comNode.f_SetValue("body", safeString(comment.getBody()));
		    comNode.f_SetValue("date", safeTime(comment.getCreated()));
		    comNode.f_SetValue("author", safeString(versionSpecific.getCommentAuthorString(comment)));
		    comNode.f_SetValue("updateauthor", safeString(versionSpecific.getCommentUpdateAuthorString(comment)));
		    comNode.f_SetValue("updatedate", safeTime(comment.getUpdated()));
		}
	    }
	}

	{
	    Collection<Attachment> attachments = issue.getAttachments();
	    if (attachments != null && !attachments.isEmpty()) {
		StringBuilder attachmentsString = new StringBuilder();
		for (Attachment attachment : attachments) {
		    String filename = attachment.getFilename();
		    String attachmentId = Long.toString(attachment.getId());
		    if (attachmentsString.length() > 0) {
			attachmentsString.append("\r\n");
		    }
		    // Each attachment becomes an ASCII URI on the base URL's host with path
		    // /secure/attachment/ID/filename; the multi-argument URI constructor quotes characters
		    // the path may not contain.
		    URL url = new URL(baseUrl);
		    URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), "/secure/attachment/"
			    + attachmentId + "/" + filename, null, null);
		    attachmentsString.append(uri.toASCIIString());
		}
		outFields.f_SetValue("attachment", attachmentsString.toString());
	    }
	}

	{
	    // Each custom field of the issue is written under its ID by getCustomFieldValue.
	    List<CustomField> customFields = customFieldManager.getCustomFieldObjects(issue);
	    if (!customFields.isEmpty()) {
		for (CustomField customField : customFields) {
		    getCustomFieldValue(customField, issue, message, bFromIssue);
		}
	    }
	}

	// LAST UPDATED
	if (historyStartTime >= 0) {
	    // History is read for every author; times are milliseconds times 1000, the unit of
	    // historyStartTime, so -1 skips this block and 0 takes all history.
	    List<ChangeHistory> changeHistories = changeHistoryManager.getChangeHistoriesForUser(issue,
		    versionSpecific.getNullUser());
	    // Holds the latest change seen for one field ID: its microsecond time, author name, and
	    // whether it was cleared, came from Renrevik, and was reported as successful.
	    class UpdatedInfo {
		public Long		time				= new Long(0);
		public String		user				= "";
		public boolean		bNull				= false;
		public boolean		bFromRenrevik			= false;
		public boolean		bFromRenrevikSuccessful	= false;
	    }
	    Map<String, UpdatedInfo> lastUpdated = new TreeMap<String, UpdatedInfo>();
	    String reportedValue = null;
	    Long reportedValueTime = new Long(0);
	    String integrationUserName = "";
	    RenrevikVersionSpecificImp.User integrationUser = getIntegrationUser();
	    if (integrationUser != null)
		integrationUserName = safeGet(integrationUser).getName();
	    for (ChangeHistory historyItem : changeHistories) {
		Timestamp timePerformed = historyItem.getTimePerformed();
		long time = timePerformed.getTime() * 1000;

		if (time <= historyStartTime)
		    continue;

		RenrevikVersionSpecificImp.User user = versionSpecific.getChangeHistoryAuthorUser(historyItem);

		String userName = "";
		if (user != null)
		    userName = safeGet(user).getName();

		List changeItems = historyItem.getChangeItems();
		@SuppressWarnings("unchecked")
		List<GenericValue> checkedChangeItems = Collections.checkedList(changeItems, GenericValue.class);
		// The first pass over the entry's items finds the marker field change and collects the
		// keys after its count, e.g. "5; summary; priority" gives summary and priority.
		if (!checkedChangeItems.isEmpty()) {
		    boolean bFromRenrevik = false;
		    Set<String> successfulUpdates = new TreeSet<String>();
		    for (GenericValue genericValue : checkedChangeItems) {
			String fieldTypeString = genericValue.get("fieldtype").toString();

			if (!fieldTypeString.equals("custom"))
			    continue;

			String fieldValue = genericValue.get("field").toString();
			CustomField customField = customFieldManager.getCustomFieldObjectByName(fieldValue);
			// A history entry counts as coming from Renrevik when one of its items changes the
			// renrevikChangedFromRenrevik custom field.
			if (customField != null && customField.equals(renrevikChangedFromRenrevik)) {
			    bFromRenrevik = true;
			    Object newString = genericValue.get("newstring");
			    if (newString != null && newString instanceof String) {
				String[] split = ((String) newString).split(";");
				if (split != null && split.length > 1) {
				    boolean bFirst = true;
				    for (String value : split) {
					if (!bFirst)
					    successfulUpdates.add(value.trim());
					bFirst = false;
				    }
				}
			    }
			    // Only the first change item for the Renrevik marker field is read.
			    break;
			}
		    }

		    // This loop must run after the one above, because bFromRenrevik and successfulUpdates
		    // apply to every item in the same history entry.
		    for (GenericValue genericValue : checkedChangeItems) {
			String fieldTypeString = genericValue.get("fieldtype").toString();
			String fieldValue = genericValue.get("field").toString();
			Object newValue = genericValue.get("newvalue");
			Object newString = genericValue.get("newstring");

			// Reporter changes are tracked: a change to the integration user contributes the
			// previous value, any other change its new value, and the latest candidate wins.
			if (fieldTypeString.equals("jira") && fieldValue.equals("reporter")) {
			    if (newValue != null && newValue instanceof String) {
				if (newValue.equals(integrationUserName)) {
				    Object oldValue = genericValue.get("oldvalue");
				    if (oldValue != null && oldValue instanceof String &&
					    !oldValue.equals(integrationUserName)) {
					if (reportedValue == null || time > reportedValueTime.longValue()) {
					    reportedValue = (String) oldValue;
					    reportedValueTime = Long.valueOf(time);
					}
				    }
				} else {
				    if (reportedValue == null || time > reportedValueTime.longValue()) {
					reportedValue = (String) newValue;
					reportedValueTime = Long.valueOf(time);
				    }
				}
			    }
			}

			// Each item maps to field IDs, and each field keeps the data of its latest change; a
			// change with empty new value and new string marks the field as cleared.
			List<String> fieldIDs = getFieldIDsFromChangeLog(fieldValue, fieldTypeString);

			for (String fieldID : fieldIDs) {
			    UpdatedInfo timeUpdated = lastUpdated.get(fieldID);
			    if (timeUpdated == null) {
				timeUpdated = new UpdatedInfo();
				lastUpdated.put(fieldID, timeUpdated);
			    }

			    if (time > timeUpdated.time.longValue()) {
				if ((newValue != null && (!(newValue instanceof String) || !newValue.equals(""))) ||
					(newString != null && (!(newString instanceof String) || !newString.equals("")))) {
				    timeUpdated.bNull = false;
				} else {
				    timeUpdated.bNull = true;
				}
				timeUpdated.time = Long.valueOf(time);
				timeUpdated.user = userName;
				timeUpdated.bFromRenrevik = bFromRenrevik;
				timeUpdated.bFromRenrevikSuccessful = successfulUpdates.contains(fieldID);
			    }
			}
		    }
		}
	    }

	    // The reporter set earlier is replaced by the most recent candidate only while it equals
	    // the integration user's name.
	    if (reportedValue != null) {
		RenrevikServiceImpl.RenrevikMessage currentReporterValue = message.f_GetChild("reporter");
		if (currentReporterValue.m_Value.equals(integrationUserName)) {
		    currentReporterValue.m_Value = reportedValue;
		}
	    }
	    RenrevikServiceImpl.RenrevikMessage lastUpdatedMessage = message.f_CreateChild("lastupdated");
	    for (Map.Entry<String, UpdatedInfo> entry : lastUpdated.entrySet()) {
		boolean bValid = true;
		CustomField customField = customFieldManager.getCustomFieldObject(entry.getKey());
		if (customField != null) {
		    RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());
		    if (safeGet(customFieldType) instanceof CascadingSelectCFType ||
			    safeGet(customFieldType) instanceof MultiSelectCFType ||
			    safeGet(customFieldType) instanceof SelectCFType) {
			// Skip select-type fields whose last change set a value but which are empty now.
			if (!entry.getValue().bNull &&
				issue.getCustomFieldValue(customField) == null)
			    bValid = false;
		    }
		}

		if (bValid) {
		    // Each field gets time and user, plus "renrevik" and "success" flags only when set.
		    RenrevikServiceImpl.RenrevikMessage child = lastUpdatedMessage.f_CreateChild(entry.getKey());
		    child.f_SetValue("time", entry.getValue().time.toString());
		    child.f_SetValue("user", entry.getValue().user);
		    if (entry.getValue().bFromRenrevik)
			child.f_SetValue("renrevik", "1");
		    if (entry.getValue().bFromRenrevikSuccessful)
			child.f_SetValue("success", "1");
		}
	    }
	}
	return message;
    }
    /**
     * Adds column to the calculated fields depending on field, creating the set on first use.
     */
    void addCalculatedDependency(String field, String column) {
	Set<String> columns = m_CalculatedFieldDependencies.get(field);
	if (columns == null) {
	    columns = new TreeSet<String>();
	    m_CalculatedFieldDependencies.put(field, columns);
	}
	columns.add(column);
    }
    /**
     * Registers under both the field ID and its display name from getFieldName, so either form
     * found in a change log matches.
     */
    void addDefaultCalculatedDependency(String field, String column) {
	addCalculatedDependency(field, column);
	addCalculatedDependency(versionSpecific.getFieldName(field), column);
    }

	/**
	 * Adds one custom field's share of the caches: known toolkit calculated types register the
	 * fields they depend on, and select, multi-select and cascading fields have their options from
	 * every scheme entered in both ID-to-name and name-to-ID maps. Maps are stored only when
	 * non-empty, so an emptied field keeps its earlier entry.
	 */
	private void updateFieldCacheForField(CustomField customField) {
		RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());
		String fieldID = customField.getId();

		String className = safeGet(customFieldType).getClass().getName(); // Toolkit field types are matched by class name.
		
		if(className.equals("com.atlassian.jira.toolkit.customfield.AttachmentCountCFType")) {
			addDefaultCalculatedDependency("attachment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.AuthorOfLastUpdateOrCommentCFType")) { // Depends on all fields
			addCalculatedDependency("allFields", fieldID);
			addCalculatedDependency("worklog", fieldID);
			addCalculatedDependency("comment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.CommentCountCFType") ||
				   className.equals("com.atlassian.jira.toolkit.customfield.LastCommentedByUserCFType") ||
				   className.equals("com.atlassian.jira.toolkit.customfield.DaysLastCommented")) {
			addCalculatedDependency("comment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.EmailDomainNameCFType")) {
			addDefaultCalculatedDependency("assignee", fieldID);
			addDefaultCalculatedDependency("reporter", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.OriginalEstimateCFType")) {
			addDefaultCalculatedDependency("timeoriginalestimate", fieldID);
			addDefaultCalculatedDependency("timeestimate", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.ParticipantsCFType")) {
			addDefaultCalculatedDependency("assignee", fieldID);
			addDefaultCalculatedDependency("reporter", fieldID);
			addCalculatedDependency("comment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.PriorityCustomField")) {
			addDefaultCalculatedDependency("priority", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.ResolvedDateCFType")) {
			addDefaultCalculatedDependency("resolution", fieldID);
			addDefaultCalculatedDependency("resolutiondate", fieldID);
		} else if (safeGet(customFieldType) instanceof MultiSelectCFType || safeGet(customFieldType) instanceof SelectCFType) {
			List<FieldConfigScheme> configSchemes = customField.getConfigurationSchemes();
			Map<Long, String> idToNameMap = new TreeMap<Long, String>();
			Map<String, Long> nameToIDMap = new TreeMap<String, Long>();
			for (FieldConfigScheme config : configSchemes) {
				FieldConfig fieldConfig = config.getOneAndOnlyConfig();
				Options options = optionsManager.getOptions(fieldConfig);
				if (options != null && options.isEmpty() == false) {
					Iterator i = options.iterator();
					while (i.hasNext()) {
						Option option = (Option) i.next();
						// An option value repeated across schemes keeps the ID seen last in
						// nameToIDMap.
						idToNameMap.put(option.getOptionId(), option.getValue());
						nameToIDMap.put(option.getValue(), option.getOptionId());
					}
				}
			}
			
			if (idToNameMap.isEmpty() == false) {
				m_CustomDropFieldIDToName.put(fieldID, idToNameMap);
			}
			if (nameToIDMap.isEmpty() == false) {
				m_CustomDropFieldNameToID.put(fieldID, nameToIDMap);
			}
		} else if (safeGet(customFieldType) instanceof CascadingSelectCFType) {
			List<FieldConfigScheme> configSchemes = customField.getConfigurationSchemes();
			Map<Long, String> idToNameMap = new TreeMap<Long, String>();
			Map<String, Long> nameToIDMap = new TreeMap<String, Long>();
			for (FieldConfigScheme config : configSchemes) {
				FieldConfig fieldConfig = config.getOneAndOnlyConfig();
				Options options = optionsManager.getOptions(fieldConfig);
				if(options != null && options.isEmpty() == false) {
					Iterator iterator = options.iterator();
					while (iterator.hasNext()) {
						Option option = (Option) iterator.next();
						idToNameMap.put(option.getOptionId(), option.getValue());
						nameToIDMap.put(option.getValue(), option.getOptionId());
						// Child options join the same maps, so parent and child IDs share one
						// namespace per field.
						List<Option> subOptions = option.getChildOptions();
						Iterator<Option> subOptionIter = subOptions.iterator();
						while (subOptionIter.hasNext()) {
							Option subOption = subOptionIter.next();
							idToNameMap.put(subOption.getOptionId(), subOption.getValue());
							nameToIDMap.put(subOption.getValue(), subOption.getOptionId());
						}
					}
				}
			}
			
			if (idToNameMap.isEmpty() == false) {
				m_CustomDropFieldIDToName.put(fieldID, idToNameMap);
			}
			if (nameToIDMap.isEmpty() == false) {
				m_CustomDropFieldNameToID.put(fieldID, nameToIDMap);
			}
		}
	}
	
	/**
	 * Rebuilds all three caches from scratch for every custom field.
	 */
	private void updateFieldCache() {
		// Cache the select field options.
		// create dict fieldId -> (id -> name) / (name -> id)
		m_CustomDropFieldIDToName = new TreeMap<String, Map<Long, String>>();
		m_CustomDropFieldNameToID = new TreeMap<String, Map<String, Long>>();	
		m_CalculatedFieldDependencies = new TreeMap<String, Set<String>>();

		
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();
		for(CustomField customField : fields) {
			updateFieldCacheForField(customField);
		}
	}

	/**
	 * Writes one custom field's value under its ID as text Renrevik reads: option IDs for selects,
	 * "parent;child" for cascading selects, version IDs plus a separate "<id>Archived" entry,
	 * seconds for dates, formatted numbers, label links, or version-specific text. A null value
	 * gives an empty string, except two types that send "false".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getCustomFieldValue(CustomField customField, Issue issue, RenrevikMessage message, boolean bFromIssue) {
    	StringBuilder valueToSend = new StringBuilder();
		RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());

		Object value;
		if(bFromIssue) {
			value = issue.getCustomFieldValue(customField);
		} else {
			value = customField.getValue(issue);
		}

		if (value != null) {
			if (safeGet(customFieldType) instanceof MultiSelectCFType || safeGet(customFieldType) instanceof SelectCFType || safeGet(customFieldType) instanceof CascadingSelectCFType) {
    			// MultiSelectCFType has some different datatypes
    			Map<String, Long> map = m_CustomDropFieldNameToID.get(customField.getId());

    			FieldConfig fieldConfig = customField.getRelevantConfig(issue);
    			Options options = null;
    			if (fieldConfig != null) {
    				options = optionsManager.getOptions(fieldConfig);
    			}
        		if (safeGet(customFieldType) instanceof MultiSelectCFType) {
        			// Multi-select IDs are sent sorted and de-duplicated, with -1 for each value
        			// that no longer maps, e.g. 10201, 10200 and a stale value give
        			// "-1;10200;10201".
        			ArrayList val = (ArrayList) value;
        			TreeSet<Long> existingValues = new TreeSet<Long>();

        			if(bNewSelectHandling){
	        			Iterator<Option> iter = (Iterator<Option>) val.iterator();
	        			while(iter.hasNext()) {
	        				Option v = iter.next();
	        				Long idToSend = null;
	        				if (options != null && v != null) {
	        					Option option = options.getOptionById(v.getOptionId());
	        					if(option != null) {
	        						idToSend = option.getOptionId();
	        					}
	        				}
	    					if(idToSend != null) {
	    						existingValues.add(idToSend);
	    					} else {
	    						existingValues.add(-1l);
	    					}
	        			}
        			} else {
	        			Iterator<String> iter = (Iterator<String>) val.iterator();
	        			while(iter.hasNext()) {
	        				String v = iter.next();
	        				Long idToSend = null;
	        				if (options != null && v != null) {
	        					Option option = options.getOptionForValue(v, null);
	        					if(option != null) {
	        						idToSend = option.getOptionId();
	        					}
	        				} else if (map != null) {
	        					// With no config for the issue, the cached name-to-ID map is used
	        					// instead.
	        					idToSend = map.get(v);
	        				}
	    					if(idToSend != null) {
	    						existingValues.add(idToSend);
	    					} else {
	    						existingValues.add(-1l);
	    					}
	        			}
        			}
        			
        			Iterator<Long> longIter = existingValues.iterator();
        			while(longIter.hasNext()) {
        				Long idValue = longIter.next();
        				if (valueToSend.length() > 0) {
        					valueToSend.append(";");
        				}
        				valueToSend.append(Long.toString(idValue));
        			}
        		} else if(safeGet(customFieldType) instanceof CascadingSelectCFType) {    			
        			if(value != null) {
        				Map values = null;
        				if(value instanceof CustomFieldParams) {
        					CustomFieldParams custValue = (CustomFieldParams)value;
        					values = custValue.getKeysAndValues();
        				} else if (value instanceof Map) {
        					values = (Map)value;
        				} else {
        					logger.warn("Unknown custom field type: " + value.getClass());
        				}
        				if(values != null) {
        					Option parent = versionSpecific.getCascadingSelectOption(values, null);
        					Option child = versionSpecific.getCascadingSelectOption(values, "1");

        	    			// A missing parent or child is sent as -1, e.g. "10300;-1" for a
        	    			// parent alone.
        	    			if (parent != null) {
        	    				valueToSend.append(parent.getOptionId().toString());
        	    			} else {
        	    				valueToSend.append("-1");
        	    			}
        	    			valueToSend.append(";");
        	    			if(child != null) {
        	    				valueToSend.append(child.getOptionId().toString());
        	    			} else {
        	    				valueToSend.append("-1");
        	    			}
        				}
        			}
        		} else if(bNewSelectHandling) {
        			Option optionValue = (Option)value;
        			if (optionValue != null) {
        				Long idToSend = null;
        				if (options != null) {
        					Option option = options.getOptionById(optionValue.getOptionId());
        					if(option != null) {
        						idToSend = option.getOptionId();
        					}
        				}
        				if(idToSend != null) {
        					valueToSend.append(Long.toString(idToSend));
        				} else {
        					valueToSend.append("-1");
        				}
        			}
        		} else {
        			String strValue = (String)value;
        			if (strValue.isEmpty() == false) {
        				Long idToSend = null;
        				if (options != null) {
        					Option option = options.getOptionForValue(strValue, null);
        					if(option != null) {
        						idToSend = option.getOptionId();
        					}
        				} else if (map != null) {
        					idToSend = map.get(strValue);
        				}
        				if(idToSend != null) {
        					valueToSend.append(Long.toString(idToSend));
        				} else {
        					valueToSend.append("-1");
        				}
        			}
        		}
    		} else if (safeGet(customFieldType) instanceof ProjectCFType) {
    			GenericValue val = (GenericValue)value;
    			valueToSend.append(val.get("id").toString());
    		} else if (safeGet(customFieldType) instanceof VersionCFType) {
    			ArrayList val = (ArrayList) value;
    			StringBuilder valueToSendArchived = new StringBuilder();
    			TreeSet<Long> existingValuesArchived = new TreeSet<Long>();
    			TreeSet<Long> existingValues = new TreeSet<Long>();

    			Iterator iter = val.iterator();
    			while(iter.hasNext()) {
    				Version v = (Version)iter.next();
    				Long newValue = v.getId();
    				// Versions counted archived by isVersionArchived go to the Archived entry;
    				// Renrevik-archived ones stay in the main list.
    				if (isVersionArchived(v) == false) {
    					existingValues.add(newValue);
    				} else {
    					existingValuesArchived.add(newValue);
    				}
    			}

    			for(Long idValue : existingValues) {
    				if (valueToSend.length() > 0) {
    					valueToSend.append(";");
    				}
    				valueToSend.append(idValue);
    			}

    			for(Long idValue : existingValuesArchived) {
    				if (valueToSendArchived.length() > 0) {
    					valueToSendArchived.append(";");
    				}
    				valueToSendArchived.append(idValue);
    			}

    			// TODO don't do it here...
    			message.f_SetValue(customField.getId() + "Archived", valueToSendArchived.toString());
    		} else if (safeGet(customFieldType) instanceof DateTimeCFType) {
    			Timestamp time = (Timestamp)value;
    			valueToSend.append(Long.toString(time.getTime() / 1000));
    		} else if (safeGet(customFieldType) instanceof DateCFType) {
    			Timestamp time = (Timestamp)value;
    			// Same zone-offset shift as the due date in generateIssueMessage.
    			int offset = TimeZone.getDefault().getOffset(time.getTime()) / 1000;
    			Long newTime = time.getTime() / 1000 + offset;
    			valueToSend.append(Long.toString(newTime));
    		} else if (safeGet(customFieldType) instanceof NumberCFType) {
    			valueToSend.append(doubleToString((Double) value));
    		} else if (safeGet(customFieldType) .getClass().getName().equals("com.atlassian.jira.issue.customfields.impl.LabelsCFType")) {
    			String baseUrl = applicationProperties.getString("jira.baseurl");
    			Set<String> labels = versionSpecific.getLabels(issue, value);
    			if(labels != null && labels.isEmpty() == false) {
        			Iterator<String> labelIter = labels.iterator();
        			while(labelIter.hasNext()) {
        				String label = labelIter.next();
        				if (valueToSend.length() > 0) {
        					valueToSend.append("\r\n");
        				}

        				String labelUrl = baseUrl + "/secure/IssueNavigator.jspa?reset=true&jqlQuery=cf%5B" + customField.getIdAsLong().toString() + "%5D+%3D+%22" + URLEncoder.encode(label, StandardCharsets.UTF_8) + "%22";
        				valueToSend.append("<URL=\"" + labelUrl + "\">" + label + "</URL>");
        			}
    			}
    		} else {
    			valueToSend.append(versionSpecific.getValueString(value));
    		}
    	} else if (safeGet(customFieldType) .getClass().getName().equals("com.atlassian.jira.toolkit.customfield.LastCommentedByUserCFType") || safeGet(customFieldType) .getClass().getName().equals("com.atlassian.jirafisheyeplugin.perforce.customfields.JobCheckboxCFType")) {
    		valueToSend.append("false");
    	} 
    	
    	String toSet = null;
    	if (valueToSend.length() > 0) {
    		toSet = valueToSend.toString();
    	} else {
    		toSet = "";
    	}
    	message.f_SetValue(customField.getId(), toSet);
	}

    /**
     * Returns "return" 1 with the issue snapshot, history filtered by historyStartTime, or 0 when
     * the key is unknown; custom field values are read from storage.
     */
    public RenrevikMessage getIssue (RenrevikMessage message) throws Exception {
    	MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
    	Long historyStartTime = Long.parseLong(message.f_GetValue("historyStartTime"));
    	RenrevikMessage ret = new RenrevikMessage("response;getIssue"); 
    	if(issue == null) {
    		ret.f_SetValue("return", "0");
    		return ret;
    	}
		RenrevikMessage retValue = ret.f_SetValue("return", "1");
		retValue.m_Children.put("issue", generateIssueMessage(issue, historyStartTime, false));
    	return ret;
    }

    /**
     * Lists attachments by ID with file name and size; a missing issue returns the
     * JiraIssueNotFound key as the return value.
     */
    public RenrevikMessage getIssueAttachments(RenrevikMessage message) throws Exception {
    	MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
    	RenrevikMessage ret = new RenrevikMessage("response;getIssueAttachments");
    	if(issue == null) {
    		ret.f_SetValue("return", "NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraIssueNotFound");
    		return ret;
    	}
		RenrevikMessage retValue = ret.f_SetValue("return", "");
		Collection<Attachment> attachments = issue.getAttachments();

		for(Attachment attachment : attachments) {
			Long attachmentID = attachment.getId();
			RenrevikMessage retAttachment = retValue.f_CreateChild(attachmentID.toString());
			retAttachment.f_SetValue("fileName", attachment.getFilename());
			retAttachment.f_SetValue("fileSize", attachment.getFilesize().toString());
		}
    	return ret;
    }

	/**
	 * Open attachment files by attachment ID, shared by concurrent chunk reads. Map access
	 * synchronizes on the map itself, while the read-write lock keeps files from being closed
	 * during a read that holds the read lock.
	 */
	Map<Long, RandomAccessFile> attachmentFiles = new TreeMap<Long, RandomAccessFile>();
	private ReentrantReadWriteLock attachmentUseFilesLock = new ReentrantReadWriteLock();

	/**
	 * Closes and forgets every cached file under the write lock, so it waits for all readers to
	 * finish; close failures are ignored.
	 */
	void clearAttachmentFileCache() {
		attachmentUseFilesLock.writeLock().lock();
		try {
			for(RandomAccessFile file : attachmentFiles.values()) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
			attachmentFiles.clear();
		} finally {
			attachmentUseFilesLock.writeLock().unlock();
		}
	}
	
    /**
     * Returns one chunk of an attachment as base64: length bytes from startPos, fewer near the
     * end, e.g. a 100-byte file read at 80 with length 50 gives 20 bytes. The attachment must
     * belong to the issue. When startPos plus length equals fileSize the handle is closed. Errors
     * return the exception message.
     */
    public RenrevikMessage getIssueAttachmentData(RenrevikMessage message) throws Exception {
    	MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
    	RenrevikMessage ret = new RenrevikMessage("response;getIssueAttachmentData");

		Long attachmentID = Long.parseLong(message.f_GetValue("attachmentID"));
		Long startPos  = Long.parseLong(message.f_GetValue("startPos"));
		Long length = Long.parseLong(message.f_GetValue("length"));
		Long fileSize = Long.parseLong(message.f_GetValue("fileSize"));
		Attachment attachment = null;
		try {
			attachment = attachmentManager.getAttachment(attachmentID);
		} catch (Exception e) {
		}

    	if(issue == null || attachment == null || !issueHasAttachment(issue, attachmentID)) {
    		ret.f_SetValue("return", "NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraIssueOrAttachmentNotFound");
    		return ret;
    	}
		
		attachmentUseFilesLock.readLock().lock();
		try {
			RandomAccessFile attachmentFile;
			synchronized(attachmentFiles) {
				attachmentFile = attachmentFiles.get(attachmentID);
			}
			if (attachmentFile == null) {
				File attachmentFileName = versionSpecific.getAttachmentFile(attachment);
				attachmentFile = new RandomAccessFile(attachmentFileName, "r");
				// When the cache grows too large, drop the read lock while it is cleared. The
				// monitor is not held meanwhile, so no reader waiting for it can block the clear.
				boolean bClear;
				synchronized(attachmentFiles) {
					// More than three cached files trigger a full clear before the new one is
					// added: with four open, the next new file closes them all and then caches
					// only itself.
					bClear = attachmentFiles.size() > 3;
				}
				if (bClear) {
					attachmentUseFilesLock.readLock().unlock();
					try {
						clearAttachmentFileCache();
					} finally {
						attachmentUseFilesLock.readLock().lock();
					}
				}
				synchronized(attachmentFiles) {
					// Another request may have opened the same file meanwhile; its copy is used.
					RandomAccessFile cachedFile = attachmentFiles.putIfAbsent(attachmentID, attachmentFile);
					if (cachedFile != null) {
						attachmentFile.close();
						attachmentFile = cachedFile;
					}
				}
			}

		    FileChannel channel = attachmentFile.getChannel();
			long available = Math.max(0L, channel.size() - startPos);
			ByteBuffer data = ByteBuffer.allocate((int) Math.min(length.longValue(), available));
			channel.read(data, startPos);
			
			String base64Encoded = DatatypeConverter.printBase64Binary(data.array());
			if(startPos + length == fileSize) {
				// Closed under the write lock, so no other request is reading the file meanwhile.
				attachmentUseFilesLock.readLock().unlock();
				attachmentUseFilesLock.writeLock().lock();
				try {
					attachmentFiles.remove(attachmentID, attachmentFile);
					attachmentFile.close();
				} finally {
					attachmentUseFilesLock.writeLock().unlock();
					attachmentUseFilesLock.readLock().lock();
				}
			}
			RenrevikMessage retValue = ret.f_SetValue("return", "");
			retValue.f_SetValue("data", base64Encoded);
		} catch (Exception e) {
			ret.f_SetValue("return", e.getMessage());
			return ret;
		} finally {
			attachmentUseFilesLock.readLock().unlock();
		}
    	
    	return ret;
    }

	private boolean issueHasAttachment(Issue issue, Long attachmentID) {
		Collection<Attachment> attachments = issue.getAttachments();
		if (attachments == null) {
			return false;
		}
		for (Attachment a : attachments) {
			if (attachmentID.equals(a.getId())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Fills a comment event message with the same fields generateIssueMessage writes per comment,
	 * plus the comment ID and event type.
	 */
	public void setCommentInfo(RenrevikMessage message, Comment comment, String eventType)
	{
		message.f_SetValue("body", safeString(comment.getBody()));
		message.f_SetValue("date", safeTime(comment.getCreated()));
		message.f_SetValue("author", safeString(versionSpecific.getCommentAuthorString(comment)));
		message.f_SetValue("updateauthor", safeString(versionSpecific.getCommentUpdateAuthorString(comment)));
		message.f_SetValue("updatedate", safeTime(comment.getUpdated()));
		message.f_SetValue("id", Long.toString(comment.getId()));
		message.f_SetValue("eventtype", eventType);
	}
	
	/**
	 * Deletion events carry only the remaining comment IDs and the "delete" type.
	 */
	public void setDeletedCommentInfo(RenrevikMessage message, String currentIds)
	{
		message.f_SetValue("currentids", currentIds);
		message.f_SetValue("eventtype", "delete");
	}

	
	/**
	 * Removes the project mapping for the host from the current per-project data, dropping the
	 * host when it becomes empty, and saves with an event; the persistent data keeps the entry.
	 * Answers 0 only when the issue is missing.
	 */
	public RenrevikMessage removeIssueMapping(RenrevikMessage message) throws Exception
	{
		RenrevikMessage ret = new RenrevikMessage("response;removeIssueMapping");
		String fullHost = message.f_GetValue("fullHost");
		String projectID = message.f_GetValue("projectID");
		String jiraID = message.f_GetValue("taskID");
		MutableIssue issue = issueManager.getIssueObject(jiraID);
		if (issue == null)
		{
			ret.f_SetValue("return", "0");
			return ret;
		}
	
		RenrevikPerProjectInternalData internalData = getIssuePerProjectInternalData(issue);
		Map<Integer, RenrevikPerProjectInternalDataNode> hostData = internalData.getHostData(fullHost, false);
		boolean bUpdated = false;
		if (hostData != null)
		{
			Integer projectIDInt = Integer.parseInt(projectID);
			RenrevikPerProjectInternalDataNode value = hostData.get(projectIDInt);
			if (value != null)
			{
				hostData.remove(projectIDInt);
				if (hostData.isEmpty())
					internalData.hostData.remove(fullHost);
				setIssuePerProjectInternalData(issue, internalData);
				bUpdated = true;
			}
		}
		if (bUpdated)
			issueManager.updateIssue(null, issue, EventDispatchOption.ISSUE_UPDATED, false);
		ret.f_SetValue("return", "1");
		return ret;		
	}
	
	/**
	 * Records the Renrevik ID for host and project in both the current and persistent mapping
	 * fields, saves once if either changed, and reports the mapping to a running full update even
	 * when nothing changed.
	 */
	public RenrevikMessage addIssueMapping(RenrevikMessage message) throws Exception
	{
		RenrevikMessage ret = new RenrevikMessage("response;addIssueMapping");
		String fullHost = message.f_GetValue("fullHost");
		String projectID = message.f_GetValue("projectID");
		String jiraID = message.f_GetValue("taskID");
		String renrevikID = message.f_GetValue("renrevikID");
		String renrevikOriginates = message.f_GetValue("renrevikOriginates");

		MutableIssue issue = issueManager.getIssueObject(jiraID);
		if (issue == null)
		{
			ret.f_SetValue("return", "0");
			return ret;
		}
		
		boolean bUpdated = false;
		RenrevikPerProjectInternalData internalData = getIssuePerProjectInternalData(issue);
		Map<Integer, RenrevikPerProjectInternalDataNode> hostData = internalData.getHostData(fullHost, true);
		RenrevikPerProjectInternalDataNode node = new RenrevikPerProjectInternalDataNode();
		node.renrevikID = Integer.parseInt(renrevikID);
		hostData.put(Integer.parseInt(projectID), node);
		if (setIssuePerProjectInternalData(issue, internalData))
			bUpdated = true;

		RenrevikPerProjectInternalData persistantInternalData = getIssuePersistantPerProjectInternalData(issue);
		Map<Integer, RenrevikPerProjectInternalDataNode> persistantHostData = persistantInternalData.getHostData(fullHost, true);
		RenrevikPerProjectInternalDataNode persistantNode = new RenrevikPerProjectInternalDataNode();
		persistantNode.renrevikID = Integer.parseInt(renrevikID);
		persistantHostData.put(Integer.parseInt(projectID), persistantNode);
		if (setIssuePersistantPerProjectInternalData(issue, persistantInternalData))
			bUpdated = true;

		if (bUpdated)
			issueManager.updateIssue(null, issue, EventDispatchOption.ISSUE_UPDATED, false);

		issueMapped(fullHost, jiraID, Integer.parseInt(projectID), renrevikOriginates.equals("1"));
		
		ret.f_SetValue("return", "1");
		return ret;		
	}

	/**
	 * Lists projects the integration user may browse, with the project URL under both "projectUrl"
	 * and "url".
	 */
	public RenrevikMessage getProjectsNoSchemes(RenrevikMessage message) throws Exception
	{
		RenrevikVersionSpecificImp.User user = getIntegrationUser();

		RenrevikMessage ret = new RenrevikMessage("response;getProjectsNoSchemes");
		Collection<Project> projects = versionSpecific.getBrowsableProjectsForUser(user);
		RenrevikMessage result = ret.f_CreateChild("return");
		Integer nProjects = 0;
		
		for (Project project : projects)
		{
			RenrevikMessage projectMessage = result.f_CreateChild(nProjects.toString());
			nProjects++;

			projectMessage.f_SetValue("description", project.getDescription());
			projectMessage.f_SetValue("id", Long.toString(project.getId()));
			projectMessage.f_SetValue("key", project.getKey());
			projectMessage.f_SetValue("lead", project.getLeadUserName());
			projectMessage.f_SetValue("name", project.getName());
			projectMessage.f_SetValue("projectUrl", project.getUrl());
			projectMessage.f_SetValue("url", project.getUrl());
		}
		result.f_SetValue("numEntries", nProjects.toString());

		return ret;
	}

	public RenrevikMessage ping(RenrevikMessage message) throws Exception
	{
		RenrevikMessage ret = new RenrevikMessage("response;ping");
		return ret;
	}

	/**
	 * Lists issues in the integration's filter with their Renrevik task IDs, then issues Renrevik
	 * knows that were not listed. Returns an exceptionEncountered message when no integration
	 * matches or the filter returns fewer than minIssues.
	 */
	public RenrevikMessage getIssuesForSync(RenrevikMessage message) throws Exception
	{
		String fullHost = message.f_GetValue("fullHost");
		String projectID = message.f_GetValue("projectID");
		String renrevikServerName = message.f_GetValue("renrevikServerName");
		String projectName = message.f_GetValue("projectName");
		
		RenrevikIntegration integration = findIntegration(fullHost, projectID);
		if (integration == null)
		{
			RenrevikMessage errorMessage = new RenrevikMessage("exceptionEncountered");
			String errorString = "No integration exists for project [" + projectID +  "]";
			errorMessage.f_SetValue("message", errorString);
			return errorMessage;
		}

		int maxIssues = integration.getMaxIssues();
		int minIssues = integration.getMinIssues();
		Collection<Issue> issues = integration.getIssuesInFilter();
	
		// A minIssues of -1 or below disables the check.
		if (minIssues > -1 && issues.size() < minIssues)
		{
			RenrevikMessage errorMessage = new RenrevikMessage("exceptionEncountered");
			String errorString = "Filter '" + integration.getFilterName() + "' returned too few issues (" + issues.size() + " issues which is below the minimum of " + minIssues + " for project '" + projectName + "' on server '" + renrevikServerName + "') [" + projectID + "]";
			errorMessage.f_SetValue("message", errorString);
			return errorMessage;
		}
		
		TreeSet<String> generatedIssues = new TreeSet<String>();
		TreeMap<String, String> renrevikIssues = extractRenrevikIssues(message);
		RenrevikMessage ret = new RenrevikMessage("response;getIssuesForSync");
		RenrevikMessage retVector = ret.f_CreateChild("return");
		int iOutIssue = 0;
		for (Issue issue : issues)
		{
			String keyName = issue.getKey();
			// maxIssues counts down per listed issue and 0 stops output, so a cap of 2 with five
			// issues lists two; a negative cap never reaches 0 and every issue is listed.
			if (maxIssues == 0)
				continue;

			maxIssues--;
			generatedIssues.add(keyName);
			String idFromRenrevikStr = renrevikIssues.get(keyName);

			RenrevikInternalData issueInternalData = getIssueInternalData(issue);
			String renrevikTask = "";
			// A Renrevik ID sent in the request wins over the stored per-project mapping. With
			// neither, taskID is sent as an empty string.
			if (idFromRenrevikStr != null)
			{
				renrevikTask = idFromRenrevikStr;
			}
			else
			{
				RenrevikPerProjectInternalData internalData = getIssuePerProjectInternalData(issue);
				Map<Integer, RenrevikPerProjectInternalDataNode> hostData = internalData.getHostData(fullHost, false);
				if (hostData != null)
				{
					RenrevikPerProjectInternalDataNode pNode = hostData.get(Integer.parseInt(projectID));
					if (pNode != null)
						renrevikTask = Integer.toString(pNode.renrevikID);
				}
			}

			RenrevikMessage outIssue = retVector.f_CreateChild(Integer.toString(iOutIssue));
			outIssue.f_SetValue("issueKey", keyName);
			outIssue.f_SetValue("taskID", renrevikTask);
			outIssue.f_SetValue("createdInJira", Integer.valueOf(issueInternalData.createdInJira ? 1:0).toString());
			outIssue.f_SetValue("passedFilter", "1");
			iOutIssue++;
		}
		
		// Issues Renrevik knows about but not yet output, either outside the filter or cut by the
		// cap, are reported with passedFilter 0. Keys that no longer resolve to an issue are
		// dropped.
		for (Map.Entry<String, String> jiraID : renrevikIssues.entrySet())
		{
			String keyName = jiraID.getKey();
			if (generatedIssues.contains(keyName))
				continue;
			MutableIssue issue = issueManager.getIssueObject(keyName);
			if (issue == null)
				continue;

			String idFromRenrevikStr = jiraID.getValue();
			RenrevikInternalData issueInternalData = getIssueInternalData(issue);
			RenrevikMessage outIssue = retVector.f_CreateChild(Integer.toString(iOutIssue));
			outIssue.f_SetValue("issueKey", keyName);
			outIssue.f_SetValue("taskID", idFromRenrevikStr);
			outIssue.f_SetValue("createdInJira", Integer.valueOf(issueInternalData.createdInJira ? 1:0).toString());
			outIssue.f_SetValue("passedFilter", "0");
			iOutIssue++;
		}		
		retVector.f_SetValue("numEntries", Integer.toString(iOutIssue));
		return ret;
	}
	
	private TreeMap<String, String> extractRenrevikIssues(RenrevikMessage message) throws Exception
	{
		TreeMap<String, String> renrevikIssues = new TreeMap<String, String>();
		RenrevikMessage jiraIDs = message.f_GetChild("jiraIDs");
		RenrevikMessage renrevikIDs = message.f_GetChild("renrevikIDs");
		// The count comes from jiraIDs only, and renrevikIDs must hold the same keys. A repeated
		// Jira key keeps the last Renrevik ID. The TreeMap gives the second sync loop sorted key
		// order.
		int nEntries = Integer.parseInt(jiraIDs.f_GetValue("numEntries"));
		for (int i = 0; i < nEntries; i++)
		{
			String key = Integer.toString(i);
			renrevikIssues.put(jiraIDs.f_GetValue(key), renrevikIDs.f_GetValue(key));
		}
		return renrevikIssues;
	}
	
	/**
	 * Returns the first integration whose project ID and full host both match, or null.
	 */
	private RenrevikIntegration findIntegration(String fullHost, String projectID)
	{
		RenrevikIntegration integration = null;
		for (Map.Entry<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> igr : m_integrations.entrySet())
		{
			if (igr.getValue().getProjectID().equals(projectID) && igr.getValue().getFullRenrevikHost().equals(fullHost))
			{
				integration = igr.getValue();
				break;
			}
		}
		return integration;
	}
}
