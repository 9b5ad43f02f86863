/*
 * Bridges a plugin to the Jira and Crowd APIs, keeping version-dependent calls in one class that
 * callers hold one instance of. Worklog time changes made through the public worklogManager are
 * written straight to the issue row through the inner time-tracking updater, and each change log
 * gets an extra item on the changeInRenrevikField custom field. LocalCommentManager inserts and
 * edits comment rows in the "Action" entity itself and can dispatch comment events. Workflow
 * migration goes through MigrateIssueWorkflow, which records workflow, status and Renrevik change
 * items and fires an issue-updated event. Crowd users, groups and custom field types are handed
 * out in Wrapped subclasses that compare by the object they hold, and the remaining methods
 * convert between these wrappers, Jira objects and plain strings.
 */
package se.renrevik.integrations.jira.plugins;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.internal.EventPublisherImpl;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.security.login.LoginResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueConstantFactory;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.entity.EntityUtils;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventDispatcher;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.worklog.DefaultWorklogManager;
import com.atlassian.jira.issue.worklog.TimeTrackingIssueUpdater;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.issue.worklog.WorklogStore;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.PermissionContextFactory;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.login.LoginManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.JiraDateUtils;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.ObjectUtils;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.OSWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

/*
* Jira version dependent implementation helper.
* Wraps Jira API calls that differ between versions of the jira application.
*/
public class RenrevikVersionSpecificImp 
{
	
	
    /**
     * Writes issue rows directly in doUpdate and looks up comment rows of the "Action" entity when
     * a comment is updated.
     */
    private final OfBizDelegator delegator;
    /**
     * Jira's own comment manager: it supplies the stored copy of a comment in
     * LocalCommentManager.update and resolves role levels for CommentImpl.
     */
    private final CommentManager jiraCommentManager;
    /**
     * Performs the actual issue-to-workflow migration and lists active workflows.
     */
    private final WorkflowManager jiraWorkflowManager;
    /**
     * Every user and group lookup, membership test, group creation and member search below goes
     * through this service.
     */
    private final CrowdService crowdService;
    private final PermissionSchemeManager permissionSchemeManager;
    private final PermissionContextFactory permissionContextFactory;
    private final PermissionManager permissionManager;
    private final WorkflowSchemeManager workflowSchemeManager; 
    private final SchemeFactory schemeFactory;
    private final FieldManager fieldManager;
    private final IssueFactory issueFactory;
    private final IssueManager issueManager;
    private final IssueWorkflowManager issueWorkflowManager;
    private final SubTaskManager subTaskManager;
    private final ProjectComponentManager projectComponentManager;
    /**
     * Supplies the i18n helper used for the restricted-worklog text and the comment-too-long
     * message.
     */
    private final JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Formats worklog durations for the change item written when a worklog is deleted.
     */
    private final JiraDurationUtils jiraDurationUtils;
    private final WorklogStore worklogStore;
    private final ProjectRoleManager projectRoleManager;
    private final EventPublisher eventPublisher;
    /**
     * Together with jiraDurationUtils, worklogStore, loginManager and issueEventManager, this is
     * looked up through ComponentAccessor in the constructor rather than injected.
     */
    private final IssueConstantFactory issueConstantFactory;
    private final LoginManager loginManager;
    private final IssueEventManager issueEventManager;
    private final TextFieldCharacterLengthValidator textFieldCharacterLengthValidator;

    /**
     * Worklogs changed through this manager update their issue through
     * LocalTimeTrackingIssueUpdater, so changeInRenrevikField must be set before it is used.
     */
    public final WorklogManager worklogManager;

	// Custom renrevik change field, needs to be set by the caller
	public CustomField changeInRenrevikField = null;

    /**
     * Stores the injected services and looks up five more through ComponentAccessor, so the
     * component container must be available when this runs.
     */
    public RenrevikVersionSpecificImp
    (
    		OfBizDelegator delegator,
    		CommentManager jiraCommentManager,
    		WorkflowManager jiraWorkflowManager,
    	    CrowdService crowdService,
    	    PermissionSchemeManager permissionSchemeManager,
    	    PermissionContextFactory permissionContextFactory,
    	    PermissionManager permissionManager,
    	    WorkflowSchemeManager workflowSchemeManager,
    	    SchemeFactory schemeFactory,
    	    FieldManager fieldManager,
    	    IssueFactory issueFactory,
    	    IssueManager issueManager,
    	    IssueWorkflowManager issueWorkflowManager,
    	    SubTaskManager subTaskManager,
    	    ProjectComponentManager projectComponentManager,
    	    JiraAuthenticationContext jiraAuthenticationContext,
    	    ProjectRoleManager projectRoleManager,
    	    EventPublisher eventPublisher,
    	    TextFieldCharacterLengthValidator textFieldCharacterLengthValidator
    )
    {
    	this.delegator = delegator;
    	this.jiraCommentManager = jiraCommentManager;
        this.jiraWorkflowManager = jiraWorkflowManager;
        this.crowdService = crowdService;
        this.permissionSchemeManager = permissionSchemeManager;
        this.permissionContextFactory = permissionContextFactory;
        this.permissionManager = permissionManager;
        this.workflowSchemeManager = workflowSchemeManager;
        this.schemeFactory = schemeFactory;
        this.fieldManager = fieldManager;
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.subTaskManager = subTaskManager;
        this.issueWorkflowManager = issueWorkflowManager;
        this.projectComponentManager = projectComponentManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        // Must be assigned before the worklog manager is built, because the manager receives it as
        // an argument.
        this.projectRoleManager = projectRoleManager;
        this.eventPublisher = eventPublisher;
        this.issueConstantFactory = ComponentAccessor.getComponentOfType(IssueConstantFactory.class);
        this.jiraDurationUtils = ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
        // Assigned before the worklog manager is built, which receives this store.
        this.worklogStore = ComponentAccessor.getComponentOfType(WorklogStore.class);
        // Worklogs created through this manager update the issue through
        // LocalTimeTrackingIssueUpdater, which adds the Renrevik change item to every worklog
        // history entry.
        this.worklogManager = new DefaultWorklogManager(this.projectRoleManager, worklogStore, new LocalTimeTrackingIssueUpdater());
        this.loginManager = ComponentAccessor.getComponentOfType(LoginManager.class);
        this.issueEventManager = ComponentAccessor.getIssueEventManager();
        this.textFieldCharacterLengthValidator = textFieldCharacterLengthValidator;
    }
    
    /**
     * Non-static inner class so it can use the outer delegator, issueManager, issueFactory,
     * issueEventManager and changeInRenrevikField. Each of its three update methods follows the
     * same path: validate the worklog, apply any new estimate, recompute the issue's total time
     * spent on its generic value, build change items, and hand everything to updateIssue, which
     * stores the row, writes a change group and optionally dispatches an event.
     */
    class LocalTimeTrackingIssueUpdater implements TimeTrackingIssueUpdater
    {

        /**
         * Updates the remaining estimate of this Issues and notifies JIRA on the issues update for worklog creation
         * @param remoteUser the user on behalf of whom this operation is performed
         * @param worklog the worklog
         * @param newEstimate the new estimate
         * @param dispatchEvent if the event for issue update should be dispatched
         */
        public void updateIssueOnWorklogCreate(com.atlassian.crowd.embedded.api.User remoteUser, Worklog worklog, Long newEstimate, boolean dispatchEvent)
        {
            // Throws IllegalArgumentException before any field of the issue is touched.
            validateWorklogAndIssue(worklog);

            Issue issue = worklog.getIssue();
            GenericValue issueGV = issue.getGenericValue();
            // A null estimate leaves the issue's remaining estimate as it is.
            setNewEstimate(newEstimate, issueGV);

            Long timeSpent = worklog.getTimeSpent();
            Long totalTimeSpent = issue.getTimeSpent();
            // Adds the new worklog to the running total; for example an issue with 3600 seconds
            // spent and a 1800-second worklog ends at 5400. With no total yet, the worklog's time
            // becomes the total.
            if (totalTimeSpent == null)
            {
                totalTimeSpent = timeSpent;
            }
            else
            {
                totalTimeSpent += timeSpent;
            }

            // Only the in-memory generic value changes here; the row is written later in doUpdate.
            issueGV.set("timespent", totalTimeSpent);

            // No original worklog is passed on creation, so the event parameters carry no
            // "originalworklog" entry.
            updateIssue(issueGV, remoteUser, null, worklog, EventType.ISSUE_WORKLOGGED_ID,
                    constructChangeItemBeansForWorklogUpdateOrCreate(worklog), dispatchEvent);
        }

        /**
         * Updates the remaining estimate of this Issues and notifies JIRA on the issues update for worklog updates
         * @param remoteUser the user on behalf of whom this operation is performed
         * @param originalWorklog the worklog
         * @param newWorklog worklog with updated fields
         * @param originalTimeSpent the original timeSpent
         * @param newEstimate the new estimate
         * @param dispatchEvent if the event for issue update should be dispatched
         */
        public void updateIssueOnWorklogUpdate(com.atlassian.crowd.embedded.api.User remoteUser, Worklog originalWorklog, Worklog newWorklog,
                Long originalTimeSpent, Long newEstimate, boolean dispatchEvent)
        {
            // Only the new worklog is validated; the original worklog may be null here, since
            // updateIssue only adds it when it is not null.
            validateWorklogAndIssue(newWorklog);

            Issue issue = newWorklog.getIssue();
            GenericValue issueGV = issue.getGenericValue();
            setNewEstimate(newEstimate, issueGV);

            Long newTimeSpent = newWorklog.getTimeSpent();

            Long totalTimeSpent = issue.getTimeSpent();

            long newTotalTimeSpent;
            // The total is adjusted by the difference between old and new worklog times, e.g. 7200
            // - 1800 + 3600 = 9000. If the result is negative, for example 1000 - 3000 + 0, it is
            // clamped to 0; an issue with no total takes the new worklog time alone.
            if (totalTimeSpent == null)
            {
                newTotalTimeSpent = newTimeSpent;
            }
            else
            {
                newTotalTimeSpent = totalTimeSpent - originalTimeSpent + newTimeSpent;
                if (newTotalTimeSpent < 0)
                {
                    newTotalTimeSpent = 0;
                }
            }

            issueGV.set("timespent", newTotalTimeSpent);

            // The original worklog is passed so listeners receive it as the "originalworklog"
            // event parameter.
            updateIssue(issueGV, remoteUser, originalWorklog, newWorklog, EventType.ISSUE_WORKLOG_UPDATED_ID,
                    constructChangeItemBeansForWorklogUpdateOrCreate(newWorklog), dispatchEvent);
        }

        /**
         * Updates the remaining estimate of this Issues and notifies JIRA on the issues update for worklog deletion
         * @param remoteUser the user on behalf of whom this operation is performed
         * @param worklog the worklog
         * @param newEstimate the new estimate
         * @param dispatchEvent if the event for issue update should be dispatched
         */
        public void updateIssueOnWorklogDelete(com.atlassian.crowd.embedded.api.User remoteUser, Worklog worklog, Long newEstimate, boolean dispatchEvent)
        {
            validateWorklogAndIssue(worklog);

            Issue issue = worklog.getIssue();
            GenericValue issueGV = issue.getGenericValue();
            setNewEstimate(newEstimate, issueGV);

            Long timeSpent = worklog.getTimeSpent();
            Long totalTimeSpent = issue.getTimeSpent();

            long newTotalTimeSpent;
            // An issue with no recorded total is set to 0 rather than left null.
            if (totalTimeSpent == null)
            {
                newTotalTimeSpent = 0L;
            }
            else
            {
                // Subtracts the deleted worklog, e.g. 5400 - 1800 = 3600; a negative result is
                // clamped to 0.
                newTotalTimeSpent = totalTimeSpent - timeSpent;
                if (newTotalTimeSpent < 0)
                {
                    newTotalTimeSpent = 0L;
                }
            }

            issueGV.set("timespent", newTotalTimeSpent);

            // Deletion uses its own change items, which also record the removed duration.
            updateIssue(issueGV, remoteUser, null, worklog, EventType.ISSUE_WORKLOG_DELETED_ID,
                    constructChangeItemBeansForWorklogDelete(worklog), dispatchEvent);
        }

        /**
         * Builds the history items for a deleted worklog: the worklog id, its duration and the
         * Renrevik marker. A group level takes priority over a role level when deciding whether
         * the worklog was restricted.
         */
        List constructChangeItemBeansForWorklogDelete(Worklog worklog)
        {
            String prev = null;
            String next = null;
            String groupLevel = worklog.getGroupLevel();
            String roleLevel = worklog.getRoleLevel() == null ? null : worklog.getRoleLevel().getName();
            String level = groupLevel == null ? roleLevel : groupLevel;
            // For a restricted worklog the history shows only an i18n message naming the level and
            // no raw seconds, so the deleted duration is not exposed through the change log.
            if (level != null)
            {
                prev = jiraAuthenticationContext.getI18nHelper().getText("time.tracking.issue.updater.deleted.worklog.with.restricted.level", level);
            }
            else
            {
                // For an unrestricted worklog the display text is the formatted duration and the
                // raw value is the seconds as a string.
                prev = getFormattedDuration(worklog.getTimeSpent());
                next = worklog.getTimeSpent().toString();
            }

            final ChangeItemBean worklogIdBean = new ChangeItemBean("jira", "WorklogId", worklog.getId().toString(), worklog.getId().toString(), null, null);
            // The raw value goes in the "from" slot and the display text in the "from string"
            // slot, with both "to" slots null, so the item reads as a duration that was removed.
            final ChangeItemBean worklogDurationBean = new ChangeItemBean("jira", "WorklogTimeSpent", next, prev, null, null);
            // changeInRenrevikField must be set before any worklog change or workflow migration
            // runs; otherwise getNameKey fails here. The "Worklog" value marks the kind of change
            // on the Renrevik field.
            final ChangeItemBean changeInRenrevikBean = new ChangeItemBean("custom", changeInRenrevikField.getNameKey(), null, null, null, "Worklog");
            return EasyList.build(worklogIdBean, worklogDurationBean, changeInRenrevikBean);
        }

        /**
         * Creation and update record only the worklog id and the Renrevik marker; unlike deletion,
         * no duration item is added.
         */
        List constructChangeItemBeansForWorklogUpdateOrCreate(Worklog worklog)
        {
            final ChangeItemBean worklogIdBean = new ChangeItemBean("jira", "WorklogId", worklog.getId().toString(), worklog.getId().toString(), null, null);
            final ChangeItemBean changeInRenrevikBean = new ChangeItemBean("custom", changeInRenrevikField.getNameKey(), null, null, null, "Worklog");
            return EasyList.build(worklogIdBean, changeInRenrevikBean);
        }
        
        /**
         * Delegates to Jira's duration formatting so the text follows Jira's time-tracking
         * settings.
         */
        String getFormattedDuration(Long duration)
        {
            return jiraDurationUtils.getFormattedDuration(duration);     	
        }
        
        /**
         * Packs the changed generic value, the issue looked up by id as the original, the event
         * type and the user into an IssueUpdateBean. The event parameters always carry the
         * worklog's group level, role level id and the "action" event source; a null changeItems
         * list leaves the bean's own default in place.
         */
        void updateIssue(GenericValue issueGV, com.atlassian.crowd.embedded.api.User remoteUser, Worklog originalWorklog, Worklog worklog, Long eventTypeId, List changeItems, boolean dispatchEvent)
        {
            IssueUpdateBean iub = new IssueUpdateBean(issueGV, issueManager.getIssue(issueGV.getLong("id")), eventTypeId, remoteUser);
            iub.setWorklog(worklog);
            final Map params = EasyMap.build("level", worklog.getGroupLevel(), "rolelevel", worklog.getRoleLevelId(), "eventsource", "action");
            if (originalWorklog != null)
            {
                params.put("originalworklog", originalWorklog);
            }
            iub.setParams(params);
            iub.setDispatchEvent(dispatchEvent);
            if (changeItems != null)
            {
                iub.setChangeItems(changeItems);
            }
            doUpdate(iub);
        }
        
        /**
         * Stores the issue row with a fresh "updated" timestamp, then writes a change group from
         * the bean's change items. The change group is written on every call, so history records
         * worklog changes even when no event is dispatched.
         */
        void doUpdate(IssueUpdateBean iub)
        {    
            GenericValue changedIssue = iub.getChangedIssue();

            // Set the updated timestamp
            changedIssue.set("updated", UtilDateTime.nowTimestamp());

            // Store the changes to the GenericValue
            delegator.storeAll(EasyList.build(changedIssue));

            // Finally create a change group so we can produce a log of changes.
            GenericValue changeGroup = ChangeLogUtils.createChangeGroup(iub.getUser(), iub.getOriginalIssue(), changedIssue, iub.getChangeItems(), true);

            // Only fire an event if specified.
            if (iub.isDispatchEvent())
            {
                dispatchEvent(iub, changedIssue, changeGroup);
            }
        }
        
        /**
         * Rebuilds an issue object from the changed generic value so listeners see the new time
         * spent and estimate, and passes the bean's worklog, params and mail flag along with the
         * change group.
         */
        void dispatchEvent(IssueUpdateBean iub, GenericValue changedIssue, GenericValue changeGroup)
        {
            issueEventManager.dispatchEvent(
                iub.getEventTypeId(),
                issueFactory.getIssue(changedIssue),
                iub.getUser(),
                iub.getComment(),
                iub.getWorklog(),
                changeGroup,
                iub.getParams(),
                iub.isSendMail());
        }
        
        /**
         * Writes the estimate only when one is given.
         */
        void setNewEstimate(Long newEstimate, GenericValue issueGV)
        {
            if (newEstimate != null)
            {
                issueGV.set("timeestimate", newEstimate);
            }
        }
        
        void validateWorklogAndIssue(Worklog worklog)
        {
            // Both checks run before any issue data is read, so a bad worklog never causes a
            // partial update.
            if (worklog == null)
            {
                throw new IllegalArgumentException("Worklog must not be null.");
            }

            if (worklog.getIssue() == null)
            {
                throw new IllegalArgumentException("The worklogs issue must not be null.");
            }
        }
        
    }
    
    /**
     * Determine if two objects are equal or not, and it is null safe.
     *
     * @param _Left The left object;
     * @param _Right The right object.
     * @return True if the two objects are <i>both</i> null, the same instance, or logically equal, per their
     * <tt>equals</tt> method. Otherwise returns <tt>false</tt>.
     */
    private static boolean safeEquals(Object _Left, Object _Right)
    {
        // Used to compare workflows during migration and to compare component collections in
        // setIssueComponents.
        if (_Left == null)
        {
            if (_Right == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (_Right == null)
        {
            return false;
        }
        else
        {
            return _Left.equals(_Right);
        }
    }
    
    
    /**
     * Comment value returned by LocalCommentManager.create; its id is filled in only after the
     * comment row has been inserted. Authors are held as ApplicationUser objects and exposed as
     * keys, directory users or display names.
     */
    public class CommentImpl implements MutableComment
    {

        private final CommentManager manager;
        private Long id;
        private ApplicationUser author;
        private String body;
        private String groupLevel;
        private Long roleLevelId;
        private Date created;
        private final Issue issue;
        private ApplicationUser updateAuthor;
        private Date updated;

        public CommentImpl(final CommentManager manager, ApplicationUser author, ApplicationUser updateAuthor, String body, String groupLevel, Long roleLevelId, Date created, Date updated, Issue issue) throws IllegalArgumentException
        {
            // Group and role visibility are mutually exclusive at construction only, and a blank
            // group name does not count: a group of "  " with a role id is accepted. The setters
            // do not repeat this check.
            if(StringUtils.isNotBlank(groupLevel) && roleLevelId != null)
            {
                throw new IllegalArgumentException("Cannot specify both grouplevel and rolelevel comment visibility");
            }

            this.manager = manager;
            this.author = author;
            this.updateAuthor = updateAuthor;
            // A null body becomes an empty string, so equals can compare bodies directly.
            this.body = (body == null) ? "" : body;
            this.groupLevel = groupLevel;
            this.roleLevelId = roleLevelId;

            // A null created date is replaced by a newly made date; a given one is copied so later
            // changes to the caller's Date do not affect this comment.
            final Date createdDate = JiraDateUtils.copyOrCreateDateNullsafe(created);
            this.created = createdDate;
            // updated date defaults to the created date if it is null
            this.updated = updated == null ? createdDate : updated;

            this.issue = issue;
        }

        public String getAuthor()
        {
            // Returns the author's key, not the user name; getCommentAuthorString below returns
            // the name instead.
            return getAuthorKey();
        }

        public String getAuthorKey()
        {
            return (author == null) ? null : author.getKey();
        }

        public com.atlassian.crowd.embedded.api.User getAuthorUser()
        {
            return (author == null) ? null : author.getDirectoryUser();
        }

        public String getAuthorFullName()
        {
            return (author == null) ? null : author.getDisplayName();
        }

        public String getBody()
        {
            return body;
        }

        public Date getCreated()
        {
            // Hands out a copy of the created date, while getUpdated returns the stored Date
            // itself.
            return JiraDateUtils.copyDateNullsafe(created);
        }

        public String getGroupLevel()
        {
            return groupLevel;
        }

        public Long getId()
        {
            return id;
        }

        public ApplicationUser getAuthorApplicationUser() {
            return author;
        }

        public com.atlassian.crowd.embedded.api.User getUpdateAuthorUser() {
            return (updateAuthor == null) ? null : updateAuthor.getDirectoryUser();
        }

        public String getUpdateAuthorFullName() {
            return (updateAuthor == null) ? null : updateAuthor.getDisplayName();
        }

        public Date getUpdated() {
            return updated;
        }

        public void setAuthor(ApplicationUser author) {
            this.author = author;
        }

        public void setAuthor(String author) {
            // Resolves the user by key; the user manager still returns a user object for an
            // unknown key.
            this.author = ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(author);
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setGroupLevel(String groupLevel) {
            this.groupLevel = groupLevel;
        }

        public void setRoleLevelId(Long roleLevelId) {
            this.roleLevelId = roleLevelId;
        }

        public void setUpdateAuthor(ApplicationUser updateAuthor) {
            this.updateAuthor = updateAuthor;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public void setUpdateAuthor(String updateAuthor) {
            this.updateAuthor = ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(updateAuthor);
        }

        public void setUpdated(Date updated) {
            this.updated = updated;
        }

        /**
         * Package-private so only the comment manager can assign the id read back from the
         * inserted row.
         */
        void setId(Long id)
        {
            this.id = id;
        }

        public Long getRoleLevelId()
        {
            return roleLevelId;
        }

        public ProjectRole getRoleLevel()
        {
            // The role is looked up through the comment manager on every call; only the id is
            // held.
            return roleLevelId == null ? null : manager.getProjectRole(roleLevelId);
        }

        public Issue getIssue()
        {
            return issue;
        }

        public String getUpdateAuthor()
        {
            return (updateAuthor == null) ? null : updateAuthor.getKey();
        }

        public ApplicationUser getUpdateAuthorApplicationUser() {
            return updateAuthor;
        }
        
        /**
         * Compares id, author, created, body, role level, group level, update author and updated.
         * Created and body are compared without a null check, so both must be non-null, which the
         * constructor ensures.
         */
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }

            if (this == obj)
            {
                return true;
            }

            if (!(obj instanceof CommentImpl))
            {
                return false;
            }

            final CommentImpl o = (CommentImpl) obj;

            if (id != null ? !id.equals(o.id) : o.id != null)
            {
                return false;
            }

            if (author != null ? !author.equals(o.author) : o.author != null)
            {
                return false;
            }

            if (!created.equals(o.created))
            {
                return false;
            }

            if (!body.equals(o.body))
            {
                return false;
            }

            if (roleLevelId != null ? !roleLevelId.equals(o.roleLevelId) : o.roleLevelId != null)
            {
                return false;
            }

            if (groupLevel != null ? !groupLevel.equals(o.groupLevel) : o.groupLevel != null)
            {
                return false;
            }

            if (updateAuthor != null ? !updateAuthor.equals(o.updateAuthor) : o.updateAuthor != null)
            {
                return false;
            }

            if (updated != null ? !updated.equals(o.updated) : o.updated != null)
            {
                return false;
            }

            return true;
        }

        public int hashCode()
        {
            // Computed reflectively from the instance's fields, not from the list of fields equals
            // compares.
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
    
    /**
     * Writes comments straight into the "Action" entity instead of going through Jira's comment
     * manager. Every create overload ends in the ten-argument create; update first checks that the
     * stored comment really changed.
     */
    public class LocalCommentManager
    {

        private static final String COMMENT_ID = "id";
        
        /**
         * Only body, group level and role level count as a change, so an update that changes just
         * the author or dates is ignored by update.
         */
        private boolean areCommentsEquivalent(Comment comment1, Comment comment2)
        {
            return
                    ObjectUtils.equalsNullSafe(comment1.getBody(), comment2.getBody()) &&
                            ObjectUtils.equalsNullSafe(comment1.getGroupLevel(), comment2.getGroupLevel()) &&
                            ObjectUtils.equalsNullSafe(comment1.getRoleLevelId(), comment2.getRoleLevelId());
        }

        /**
         * Copies the editable fields onto the row; author and created date are never overwritten,
         * so they keep their stored values.
         */
        private void populateGenericValueFromComment(Comment updatedComment, GenericValue commentGV)
        {
            final ApplicationUser updateAuthor = updatedComment.getUpdateAuthorApplicationUser();
            commentGV.setString("updateauthor", updateAuthor == null ? null : updateAuthor.getKey());
            commentGV.setString("body", updatedComment.getBody());
            commentGV.setString("level", updatedComment.getGroupLevel());
            commentGV.set("rolelevel", updatedComment.getRoleLevelId());
            // A null updated date is replaced by a newly made timestamp.
            commentGV.set("updated", JiraDateUtils.copyOrCreateTimestampNullsafe(updatedComment.getUpdated()));
        }
        
        void dispatchEvent(Long eventTypeId, Comment comment, Map parameters)
        {
            // The event user is the comment's update author; no worklog or change group is
            // attached.
            IssueEventDispatcher.dispatchEvent(eventTypeId, comment.getIssue(), comment.getUpdateAuthorUser(), comment, null, null, parameters);
        }

        /**
         * Steps run in a fixed order: validate, load the stored comment, compare, write the row,
         * touch the issue's updated date, then dispatch. The stored comment must be loaded before
         * the row is written so the event can carry the unchanged original.
         */
        public void update(Comment comment, boolean dispatchEvent)
        {
            if (comment == null)
            {
                throw new IllegalArgumentException("Comment must not be null");
            }

            if (comment.getId() == null)
            {
                throw new IllegalArgumentException("Comment ID must not be null");
            }

            final Comment originalComment = jiraCommentManager.getCommentById(comment.getId());
            if (originalComment == null)
            {
                throw new IllegalArgumentException("Can not find a comment in the datastore with id: " + comment.getId());
            }

            // Returning here also skips the issue timestamp change and the event.
            if (areCommentsEquivalent(originalComment, comment))
            {
                // Nothing has changed - return
                return;
            }

            try
            {
                // Save the comment
                final GenericValue commentGV = delegator.findById("Action", comment.getId());
                populateGenericValueFromComment(comment, commentGV);
                commentGV.store();
            }
            catch (GenericEntityException e)
            {
                // Entity errors are rethrown unchecked, before the issue is touched.
                throw new DataAccessException(e);
            }

            final IssueFactory issueFactory = ComponentAccessor.getComponentOfType(IssueFactory.class);
            final GenericValue issueGV = comment.getIssue().getGenericValue();
            // The issue is rebuilt from the comment's issue generic value so its updated date can
            // be set and stored separately from the comment row.
            final MutableIssue mutableIssue = issueFactory.getIssue(issueGV);

            // TODO Is this really necessary?
            mutableIssue.setUpdated(UtilDateTime.nowTimestamp());
            mutableIssue.store();

            if (dispatchEvent)
            {
                // The original comment is passed so listeners can compare the old and new text.
                dispatchEvent(EventType.ISSUE_COMMENT_EDITED_ID, comment, EasyMap.build("eventsource", "action", "originalcomment", originalComment));
            }
        }
        
        /**
         * Resolves an i18n text with one parameter for the current user's locale.
         */
        private String getText(final String key, final String param)
        {
            return jiraAuthenticationContext.getI18nHelper().getText(key, param);
        }

        public Comment create(Issue issue, final ApplicationUser author, String body, boolean dispatchEvent)
        {
            // Visible to everyone: group and role level are null.
            return create(issue, author, body, null, null, dispatchEvent);
        }

        public Comment create(Issue issue, final String author, String body, boolean dispatchEvent)
        {
            // String overloads resolve the author by key, the same way
            // CommentImpl.setAuthor(String) does.
            return create(issue, ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(author), body, dispatchEvent);
        }

        public Comment create(Issue issue, final ApplicationUser author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent)
        throws DataAccessException
        {
            // The created date defaults to now.
            return create(issue, author, body, groupLevel, roleLevelId, new Date(), dispatchEvent);
        }

        public Comment create(Issue issue, final String author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent)
        {
            return create(issue, ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(author), body, groupLevel, roleLevelId, dispatchEvent);
        }


        public Comment create(Issue issue, final ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created, boolean dispatchEvent)
        throws DataAccessException
        {
            // The author also becomes the update author, and the updated date equals the created
            // date.
            return create(issue, author, author, body, groupLevel, roleLevelId, created, created, dispatchEvent);
        }

        public Comment create(Issue issue, final String author, String body, String groupLevel, Long roleLevelId, Date created, boolean dispatchEvent)
        {
            return create(issue, ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(author), body, groupLevel, roleLevelId, created, dispatchEvent);
        }

        public Comment create(Issue issue, final ApplicationUser author, final ApplicationUser updateAuthor, String body, String groupLevel, Long roleLevelId, Date created,
        		Date updated, boolean dispatchEvent)
        throws DataAccessException
        {
            // Public overloads always move the issue's updated date; only the ten-argument form
            // can turn this off.
            return create(issue, author, updateAuthor, body, groupLevel, roleLevelId, created, updated, dispatchEvent, true);
        }

        public Comment create(Issue issue, final String author, final String updateAuthor, String body, String groupLevel, Long roleLevelId, Date created,
        		Date updated, boolean dispatchEvent)
        {
            return create(issue, ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(author), ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(updateAuthor), body, groupLevel, roleLevelId, created, updated, dispatchEvent);
        }

        public Comment create(Issue issue, final ApplicationUser author, final ApplicationUser updateAuthor, String body, String groupLevel, Long roleLevelId, Date created,
        		Date updated, boolean dispatchEvent, boolean tweakIssueUpdateDate)
        throws DataAccessException
        {
            // The length check runs before anything is written; the message includes the
            // configured maximum number of characters.
            if (textFieldCharacterLengthValidator.isTextTooLong(body))
            {
                long maximumNumberOfCharacters = textFieldCharacterLengthValidator.getMaximumNumberOfCharacters();
                final String errorMessage = getText("field.error.text.toolong", String.valueOf(maximumNumberOfCharacters));
                throw new IllegalArgumentException(errorMessage);
            }

            // The constructor throws IllegalArgumentException if both a group and a role level are
            // given, again before any row exists.
            CommentImpl comment = new CommentImpl(jiraCommentManager, author, updateAuthor, body, groupLevel, roleLevelId, created, updated, issue);

            final HashMap<String, Object> fields = new HashMap<String, Object>();
            fields.put("issue", issue.getId());
            // The "Action" entity holds different action types, and "comment" marks this row as a
            // comment.
            fields.put("type", "comment");
            final ApplicationUser commentAuthor = comment.getAuthorApplicationUser();
            final ApplicationUser commentUpdateAuthor = comment.getUpdateAuthorApplicationUser();
            fields.put("author", commentAuthor == null ? null : commentAuthor.getKey());
            fields.put("updateauthor", commentUpdateAuthor == null ? null : commentUpdateAuthor.getKey());
            fields.put("body", comment.getBody());
            fields.put("level", comment.getGroupLevel());
            fields.put("rolelevel", comment.getRoleLevelId());
            // Created and updated come from the CommentImpl, so a null created date is already
            // replaced and a null updated date already equals it.
            fields.put("created", new Timestamp(comment.getCreated().getTime()));
            fields.put("updated", new Timestamp(comment.getUpdated().getTime()));

            // The id assigned on insert is read back from the created row into the comment object.
            GenericValue commentGV = EntityUtils.createValue("Action", fields);
            comment.setId(commentGV.getLong("id"));
            
	        if (tweakIssueUpdateDate)
	        {
	            // Update the issue's update date
	            final IssueFactory issueFactory = ComponentAccessor.getComponentOfType(IssueFactory.class);
	            final MutableIssue mutableIssue = issueFactory.getIssue(issue.getGenericValue());
	            // The issue's updated date becomes the comment's updated time, not the current
	            // time as in update, so an imported comment with an old date sets an old issue
	            // date.
	            mutableIssue.setUpdated(new Timestamp(comment.getUpdated().getTime()));
	            mutableIssue.store();
	        }

            if (dispatchEvent)
            {
                // Only the event source is passed; there is no original comment on creation.
                dispatchEvent(EventType.ISSUE_COMMENTED_ID, comment, EasyMap.build("eventsource", "action"));
            }

            return comment;
        }
                
    	
    }
    
    /**
     * One shared comment manager per instance of this class.
     */
    public final LocalCommentManager commentManager = new LocalCommentManager();


    public void flushAllCache()
    {
        // Clears the authentication context's request cache and the index manager's thread-local
        // searchers, so later reads on this thread start from fresh state.
        JiraAuthenticationContextImpl.clearRequestCache();
        DefaultIndexManager.flushThreadLocalSearchers();
    }

    public class LocalWorkflowManager
    {
    	Collection<JiraWorkflow> getActiveWorkflows()
    	{
    		// Passes the call straight through to Jira's workflow manager.
    		return jiraWorkflowManager.getActiveWorkflows();
    	}
    }
    public final LocalWorkflowManager workflowManager = new LocalWorkflowManager();

	// Helper class wrapping an API object; equality is delegated to the wrapped object
	public static class Wrapped<t_Wrapped>
	{
		/**
		 * The wrapped API object; callers get it back through safeGet rather than a getter.
		 */
		private t_Wrapped wrapped;
		
		Wrapped(t_Wrapped wrapped)
		{
			this.wrapped = wrapped;
		}
		
		static <t_Wrapped> t_Wrapped getPrivate(Wrapped<t_Wrapped> wrapped)
		{
			// A null wrapper yields null instead of throwing, so callers can chain lookups that
			// may fail.
			if(wrapped != null)
				return wrapped.wrapped;
			else
				return null;
		}

		@Override
	    public boolean equals(Object _Other)
		{
			// Equality depends only on the wrapped objects, not on the wrapper subclass, so a
			// Group and a User holding equal objects compare equal.
			if(_Other == null)
				return false;
			
			if(!(_Other instanceof Wrapped))
				return false;

			Wrapped otherWrapped = (Wrapped) _Other;
			// Rejects the pair when exactly one side is null.
			if(wrapped == null ^ otherWrapped.wrapped == null)
				return false;

			Object otherObject = otherWrapped.wrapped;
			// The other object must be an instance of this object's runtime class before the cast
			// and equals call.
			if(!wrapped.getClass().isInstance(otherObject))
				return false;
			
			@SuppressWarnings("unchecked")
			t_Wrapped other = (t_Wrapped) otherObject;
			
			return wrapped.equals(other);
		}
	}

	// Helper template to get the actual value from wrapper, null safe
	static <T> T safeGet(Wrapped<T> wrapped)
	{
		// Lets outer-class code unwrap any Wrapped value, with null in giving null out.
		return Wrapped.getPrivate(wrapped);
	}
	
	// Wrapper class for group
	public static class Group extends Wrapped<GroupWithAttributes>
	{
		/**
		 * Holds a Crowd group with its attributes, so attribute reads need no second lookup.
		 */
		Group(GroupWithAttributes value) {
			super(value);
		}
	}

	// Wrapper class for user
	public static class User extends Wrapped<UserWithAttributes>
	{
		/**
		 * Holds a Crowd user with its attributes; email and display name are read from it.
		 */
		User(UserWithAttributes value) {
			super(value);
		}
	}

	Group getWrapped(GroupWithAttributes group)
	{
		// Returns null rather than an empty wrapper, so a failed lookup shows up as null to the
		// caller.
		if(group != null)
			return new Group(group);
		else
			return null;
	}

	User getWrapped(UserWithAttributes user)
	{
		if(user != null)
			return new User(user);
		else
			return null;
	}

	IssueType getIssueType(GenericValue issueTypeGv)
	{
		// Builds the issue type object from its generic value through Jira's issue constant
		// factory.
		return this.issueConstantFactory.createIssueType(issueTypeGv);		
	}
	
	// Maps the single select searcher to the multi select searcher
	String getFullSearchType(String originalSearchType)
	{
		// Any other searcher key is returned unchanged.
		if(originalSearchType.equals("com.atlassian.jira.plugin.system.customfieldtypes:selectsearcher"))
			return "com.atlassian.jira.plugin.system.customfieldtypes:multiselectsearcher";
		else
			return originalSearchType;
	}
	
	public static class CustomFieldType extends Wrapped<com.atlassian.jira.issue.customfields.CustomFieldType>
	{
		CustomFieldType(com.atlassian.jira.issue.customfields.CustomFieldType value) {
			// Wraps a custom field type so it can be passed around like users and groups.
			super(value);
		}
	}
	
	CustomFieldType getWrapped(com.atlassian.jira.issue.customfields.CustomFieldType fieldType)
	{
		if(fieldType != null)
			return new CustomFieldType(fieldType);
		else
			return null;
	}
	
	public class LocalUserManager
	{
		public Group getGroup(final String name)
		{
	        // A group not found by Crowd yields null.
	        GroupWithAttributes group = crowdService.getGroupWithAttributes(name);
	        return getWrapped(group);
		}
		
		public Group createGroup(String name)
		{
	        // Builds a plain group with only a name and asks Crowd to add it.
	        com.atlassian.crowd.embedded.api.Group group = new ImmutableGroup(name);
	        com.atlassian.crowd.embedded.api.Group outGroup = null; 
	        try {
				// Each of the three Crowd exceptions is caught and leaves outGroup null, so every
				// failure to add shows up only as a null return.
				outGroup = crowdService.addGroup(group);
			} catch (OperationFailedException e) {
			} catch (InvalidGroupException e) {
			} catch (OperationNotPermittedException e) {
			}
	        if(outGroup != null)
	        {
		        // Looks the new group up again by its returned name so the wrapper holds a group
		        // with attributes.
		        return getWrapped(crowdService.getGroupWithAttributes(outGroup.getName()));
	        }
	        else
	        	return null;
		}

	    public User getUser(final String name)
	    {
	        UserWithAttributes user = crowdService.getUserWithAttributes(name);
	        return getWrapped(user);
	    }
		
	}

	Group getWrapped(com.atlassian.crowd.embedded.api.Group group)
	{
		// Converts a Crowd group without attributes by looking it up again by name; null if that
		// lookup finds nothing.
		if(group != null)
			return getWrapped(crowdService.getGroupWithAttributes(group.getName()));
		else
			return null;
	}
	
	User getWrapped(com.atlassian.crowd.embedded.api.User user)
	{
		// Same name-based re-lookup for users, so each wrapper holds a user with attributes.
		if(user != null)
			return getWrapped(crowdService.getUserWithAttributes(user.getName()));
		else
			return null;
	}

	boolean groupContainsUser(Group group, User user)
	{
		// Unwraps both arguments; a null wrapper is passed to Crowd as null.
		return crowdService.isUserMemberOfGroup(safeGet(user), safeGet(group));
	}
	
    public final LocalUserManager userManager = new LocalUserManager(); 
    
	@SuppressWarnings("unchecked")
	public Collection<User> getAssignableUsers(final Project project)
	{
	    // 17 is the assignable user permission
	    Collection<com.atlassian.crowd.embedded.api.User> users =
	    	permissionSchemeManager.getUsers(
	    	    new Long(17L),
	    		permissionContextFactory.getPermissionContext(project.getGenericValue())
	    		);

	    // A null result from the scheme manager is returned as null, not as an empty collection.
	    if(users != null)
	    {
	    	Collection<User> ret = new ArrayList<User>();

	    	for (com.atlassian.crowd.embedded.api.User user : users) {
	    		if(user != null)
	    		{
	    			// Each user is looked up again by name so the wrapper holds attributes; users
	    			// that cannot be found are dropped.
	    			User wrappedUser = this.userManager.getUser(user.getName());
	    			if(wrappedUser != null)
	    				ret.add(wrappedUser);
	    		}
			}

	    	return ret;
	    }
	    else
	    	return null;
	}

	public com.atlassian.crowd.embedded.api.User getOSUser(final UserWithAttributes user)
	{
		// Returns its argument as is, since a user with attributes is already a Crowd user.
		return  user;
	}

	public User getIssueReporter(final Issue issue)
	{
		// Reporter, assignee and event user go through the name-based re-lookup, so each gives
		// null when the user is missing.
		return getWrapped(issue.getReporterUser());
	}
	
	public User getIssueAssignee(final Issue issue)
	{
		return getWrapped(issue.getAssigneeUser());
	}
	
	public User getIssueEventUser(final IssueEvent event)
	{
		return getWrapped(event.getUser());
	}
	

	public com.atlassian.crowd.embedded.api.User getNullUser(){
		// Always returns null, typed as a Crowd user.
		return null;
	}
	
	boolean login(String username, String password)
	{
		// The password is checked by Jira's login manager against the user found by name.
		UserWithAttributes user = crowdService.getUserWithAttributes(username); 
		final LoginResult loginResult = loginManager.authenticate(user, password);
        return loginResult.isOK();
	}

	String getUserEmail(User user)
	{
        // The user must not be null, as the unwrapped value is dereferenced directly.
        return safeGet(user).getEmailAddress();		
	}


	String getUserFullName(User user)
	{
        return safeGet(user).getDisplayName();
	}

	public Collection<User> getGroupUsers(final Group group)
	{
        // Asks Crowd for all users that are children of the named group, with no limit on the
        // result count.
        MembershipQuery<com.atlassian.crowd.embedded.api.User> membershipQuery = QueryBuilder
            .queryFor(com.atlassian.crowd.embedded.api.User.class, EntityDescriptor.user())
            .childrenOf(EntityDescriptor.group())
            .withName(safeGet(group).getName())
            .returningAtMost(EntityQuery.ALL_RESULTS);

	    Iterable<com.atlassian.crowd.embedded.api.User> users =
	    	crowdService.search(membershipQuery);

	    Collection<User> ret = new ArrayList<User>();

	    for (com.atlassian.crowd.embedded.api.User user : users) 
	    {
    		// Null results are skipped and every other member is looked up again with attributes.
    		if(user != null)
    			ret.add(getWrapped(user));
		}
	    
		return ret;
	}
	
	
	public Collection<Project> getBrowsableProjectsForUser(
		    final User user
		    )
	{
		// 10 is the browse permission
		return permissionManager.getProjectObjects(10, safeGet(user));
	}

	
	String getFieldName(String fieldID)
	{
	    // An unknown field id gives an empty string rather than null.
	    Field field = fieldManager.getField(fieldID);
	    if(field != null)
	    	return field.getName();
	    else
	    	return "";
	}

	void refreshFields()
	{
	    // Tells Jira's field manager to reload its field definitions.
	    fieldManager.refresh();
	}

	Set<SearchableField> getAllSearchableFields()
	{
	    return fieldManager.getAllSearchableFields();
	}
	
	PropertiesManager getPropertiesManager()
	{
		// Fetched through the component accessor on each call.
		return getComponent(PropertiesManager.class);
	}


	Map<Long, RenrevikFunctionImpl.WorkflowSchemeInfo> getSchemesFromWorkflow(JiraWorkflow workflow)
	{
	    // Returns, for each scheme that uses the workflow, its name, id, mapped issue type ids and
	    // project keys. The TreeMap keys on scheme id, so schemes come out in ascending id order,
	    // and the TreeSets keep issue types and project keys sorted with no duplicates.
	    Collection<GenericValue> schemes = workflowSchemeManager.getSchemesForWorkflow(workflow);
	    Map<Long, RenrevikFunctionImpl.WorkflowSchemeInfo> ret = new TreeMap<Long, RenrevikFunctionImpl.WorkflowSchemeInfo>();
	    
	    for (GenericValue scheme : schemes) {

			Scheme schemeObject = schemeFactory.getScheme(scheme);
	    	
	    	RenrevikFunctionImpl.WorkflowSchemeInfo schemeInfo = new RenrevikFunctionImpl.WorkflowSchemeInfo();
	    	schemeInfo.m_IssueTypes = new TreeSet<String>();
	    	schemeInfo.m_Projects = new TreeSet<String>();
	    	schemeInfo.m_Name = schemeObject.getName();
	    	// The scheme id is stored as a string, while the map key stays numeric.
	    	schemeInfo.m_ID = schemeObject.getId().toString();

			try {
				List<GenericValue> entities = workflowSchemeManager.getEntities(scheme);
				for (GenericValue issueType : entities) {
		    		if(issueType != null)
		    		{
			        	// Only use entity if mapping is found on correct workflow and scheme
			        	if(	
			        		issueType.getString("workflow").equals(workflow.getName()) &&
			        		issueType.getLong("scheme").equals(schemeObject.getId())
			        	)
			        	{
			        		// Stores the issue type id string from the mapping row.
			        		schemeInfo.m_IssueTypes.add(issueType.getString("issuetype"));
			        	}
		    		}
				}
			} catch (GenericEntityException e) {
				// Issue types of the scheme are left out if its entities cannot be read
			}

	    	// Projects are gathered even when reading the issue types failed.
	    	List<Project> projects = workflowSchemeManager.getProjects(schemeObject);
	    	for (Project project : projects) {
				schemeInfo.m_Projects.add(project.getKey());
			}

		    ret.put(schemeObject.getId(), schemeInfo);
	    	
		}
	    
	    return ret;
	}
	 
	
	 /**
	  * One-shot holder for a single migration: the caller sets oldWorkflow, newWorkflow,
	  * remoteUser and newStatus, and migrateIssueToWorkflow fills in the old workflow id, old
	  * status and new workflow id around Jira's migration.
	  */
	 class MigrateIssueWorkflow {	

	   /**
	    * The wrapped user is unwrapped for the change group and the event.
	    */
	   User remoteUser;
	   JiraWorkflow newWorkflow;
	   JiraWorkflow oldWorkflow;
	   Status oldStatus;
	   Status newStatus;    
	   Long oldWorkflowID;
	   Long newWorkflowID;
	   
		  private void issueUpdate(final Issue newIssue, final GenericValue updateLog, final IssueChangeHolder issueChangeHolder) throws GenericEntityException
		    {
		        // Fires only when a change group exists and holds items; moveIssueDetails always
		        // adds the Renrevik item, so the item check does not stop the event on its own.
		        if (updateLog != null && !issueChangeHolder.getChangeItems().isEmpty())
		        {
		            IssueEventDispatcher.dispatchEvent(EventType.ISSUE_UPDATED_ID, newIssue, safeGet(remoteUser), updateLog, true, issueChangeHolder.isSubtasksUpdated());
		        }
		    }
		    
		    /**
		     * Collects the change items for the migration: a workflow item when the workflows
		     * differ, a status item when the statuses differ, and always a Renrevik item.
		     */
		    private IssueChangeHolder moveIssueDetails(MutableIssue newIssue) throws Exception
		    {
		        IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

		        // Two null workflows count as equal and add no item.
		        if (!safeEquals(oldWorkflow, newWorkflow))
		        {
		            //Only add a change log for a change to the workflow if the workflows are different
		            changeHolder.addChangeItem(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Workflow", oldWorkflowID.toString(), oldWorkflow.getName(), newWorkflowID.toString(), newWorkflow.getName()));
		        }
		                
		        // The old status is read from the issue before migration, so it must not be null.
		        if (!oldStatus.equals(newStatus))
		        {
		            changeHolder.addChangeItem(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "status", oldStatus.getId(), oldStatus.getName(), newStatus.getId(), newStatus.getName()));
		        }


		        // Record the change on the Renrevik change field
		        String changed = (String)newIssue.getCustomFieldValue(changeInRenrevikField);
		        // The field's current value is recorded as the "from" text and "Workflow" as the
		        // "to" text. The value is cast to String, so the field must hold a String or null.
		        changeHolder.addChangeItem(new ChangeItemBean("custom", changeInRenrevikField.getNameKey(), null, changed, null, "Workflow"));

		        return changeHolder;
		    }
		  


		public void migrateIssueToWorkflow(MutableIssue issue) throws Exception
		{
			// The old workflow id and status must be captured before Jira migrates the issue,
			// because the migration replaces both.
			oldWorkflowID = issue.getWorkflowId();
			oldStatus = issue.getStatusObject();

			jiraWorkflowManager.migrateIssueToWorkflow(issue, newWorkflow, newStatus);
			
			// Read after migration to pick up the workflow id Jira assigned.
			newWorkflowID = issue.getWorkflowId();

	        final Timestamp originalUpdateTime = new Timestamp(System.currentTimeMillis());
	        // Only the in-memory issue is given a new updated timestamp here.
	        issue.setUpdated(originalUpdateTime);
	        //Fire an issue_updated event for this transition with a change log
	        IssueChangeHolder issueChangeHolder = moveIssueDetails(issue);
	        // The same generic value is passed as both original and changed issue, so the logged
	        // changes come only from the explicit change items.
	        final GenericValue updateLog = ChangeLogUtils.createChangeGroup(safeGet(remoteUser), issue.getGenericValue(), issue.getGenericValue(), issueChangeHolder.getChangeItems(), false);
	        issueUpdate(issue, updateLog, issueChangeHolder);
		}
	 
	    }
					 
		/**
		 * Entry point for a single migration; the old status is taken from the issue itself, and
		 * status is the target status.
		 */
		public void migrateIssueToWorkflow(MutableIssue issue, JiraWorkflow oldWorkflow, JiraWorkflow newWorkflow, Status status, User user) throws Exception {

			MigrateIssueWorkflow migrate = new MigrateIssueWorkflow();
			migrate.oldWorkflow = oldWorkflow;
			migrate.newWorkflow = newWorkflow;
			migrate.remoteUser = user;
			migrate.newStatus = status;
			
			migrate.migrateIssueToWorkflow(issue);
		}
		
	    String getWorkflowManagerName()
	    {
	    	// Returns Jira's workflow manager class name.
	    	return OSWorkflowManager.class.getName();
	    }

	    String getEventDispatcherName()
	    {
	    	// Returns the event publisher's implementation class name.
	    	return EventPublisherImpl.class.getName();
	    }

	    Set<String> getLabels(final Issue issue)
	    {
	        final Set<Label> labels = issue.getLabels();
	        // Label strings come back sorted, and duplicates collapse into one entry.
	        Set<String> ret = new TreeSet<String>();
	        for (Label label : labels) {
	        	ret.add(label.getLabel());
			}

	        return ret;
	    }

	    @SuppressWarnings("unchecked")
		Set<String> getLabels(final Issue issue, Object object)
	    {
	        Set<String> ret = new TreeSet<String>();

	        // Any value that is not a Set yields an empty set.
	        if(object instanceof Set)
	        {
	        	final Set<Label> labels = (Set<Label>) object;
	       
	        	for (Label label : labels) {
	        		ret.add(label.getLabel());
	        	}
	        }

	        return ret;
	    }

	    public boolean isMultiSelectVersionCFType(CustomFieldType customFieldType)
	    {
	        // Only version fields can be multi-select here; every other field type gives false.
	        if(safeGet(customFieldType) instanceof VersionCFType)
	        	return ((VersionCFType)safeGet(customFieldType)).isMultiple();
	        else
	        	return false;
	    }
	    

	    // Wrapper method for option value change
	    
	    public boolean setOptionValue(Options options, Option option, String value)
	    {
	    	// Returns true on every call; an exception from setValue propagates instead.
	    	options.setValue(option, value);
	    	return true;
	    }


	    public User getChangeHistoryAuthorUser(final ChangeHistory history)
	    {
	        final ApplicationUser applicationUser = history.getAuthorObject();
	        // A change with no author gives null; otherwise the directory user is looked up again
	        // with attributes.
	        if (applicationUser == null)
	        {
	            return null;
	        }
	        else
	        {
	            return getWrapped(applicationUser.getDirectoryUser());
	        }
	    }
	    

	    void createIssue(User remoteUser, Issue issue) throws CreateException
		{
	    	// The remote user is unwrapped before the issue is created.
	    	issueManager.createIssueObject(safeGet(remoteUser), issue);
		}

		public void deleteIssue(final User user, final MutableIssue issue, final EventDispatchOption eventDispatchOption, final boolean sendMail) throws RemoveException
	    {
	        // Event dispatch and mail are decided by the caller's arguments.
	        issueManager.deleteIssue(safeGet(user), issue, eventDispatchOption, sendMail);
	    }

	    public Map<Integer, ActionDescriptor> loadAvailableActions (Issue issueObject)
	    {
	        // Insertion order keeps the order in which the workflow manager returned the actions;
	        // a repeated action id keeps its first position but the later descriptor.
	        final Map<Integer, ActionDescriptor> availableActions = new LinkedHashMap<Integer, ActionDescriptor>();
	        for (final ActionDescriptor actionDescriptor : issueWorkflowManager.getAvailableActions(issueObject)) {
	            availableActions.put(actionDescriptor.getId(), actionDescriptor);
	        }

	        return availableActions;
	    }
	    

	    public GenericValue getProjectCFFieldValue(final Project project)
	    {
	    	// Returns the project's generic value.
	    	return project.getGenericValue();
	    }
	    
	    public void changeParent(Issue subTask, Issue parentIssue, User currentUser) throws RemoveException, CreateException
	    {
	        // The current user is unwrapped; a null wrapper passes null.
	        subTaskManager.changeParent(subTask, parentIssue, safeGet(currentUser));
	    }


	    Collection<Long> getComponents(final Issue issue)
	    {
	    	// A null component collection stays null; otherwise the ids come back sorted
	    	// ascending.
	    	Collection<ProjectComponent> componentsCollection = issue.getComponentObjects();

	    	if(componentsCollection == null)
	    		return null;

	        List<Long> components = new ArrayList<Long>();
	        for (ProjectComponent component : componentsCollection)
	        {
	            components.add(component.getId());
	        }
	        Collections.sort(components);
	        return components;
	    }

	    // Orders components by id
	    private static class ComponentObjectIDComparator implements Comparator<ProjectComponent> {
	    	/**
	    	 * Compares component ids, which must be non-null.
	    	 */
	    	public int compare(ProjectComponent first, ProjectComponent second) 
	    	{
	    	    Long firstId = first.getId();
	    	    Long secondId = second.getId();

	    	    return firstId.compareTo(secondId);
	    	}
	    }
	    /**
	     * Shared comparator instance used by getComponentObjects.
	     */
	    static ComponentObjectIDComparator componentObjectIDComparator = new ComponentObjectIDComparator();
	    
	    Collection<ProjectComponent> getComponentObjects(final Issue issue)
	    {
	    	// Returns a sorted copy, so the issue's own collection is never reordered.
	    	Collection<ProjectComponent> componentsCollection = issue.getComponentObjects();

	    	if(componentsCollection == null)
	    		return null;

	        List<ProjectComponent> components = new ArrayList<ProjectComponent>();
	        components.addAll(componentsCollection);

	        Collections.sort(components, componentObjectIDComparator);
	        return components;
	    }
	    
	    public boolean setIssueComponents(MutableIssue issue, ArrayList<Long> ids) throws Exception
	    {
	    	// Components are fetched by the given ids and compared as returned.
	    	Collection<ProjectComponent> newValue = projectComponentManager.getComponents(ids);

	        //only set if not equal
	        Collection<ProjectComponent> oldValue = getComponentObjects(issue);
	        
	        // The old value is a sorted ArrayList, so Collection equality here means an
	        // element-by-element match in the same order against another List. Only the in-memory
	        // issue changes, and the return value tells the caller whether it did.
	        if (!safeEquals(oldValue, newValue))
	        {
		    	issue.setComponentObjects(newValue);
		    	return true;
	        }
	        else
	        {
	        	return false;
	        }
	        
	    }


	    public void publishArchived(final Version version, boolean archived)
	    {
		    // Publishes an archive event for true and an unarchive event for false, keyed by the
		    // version id.
		    if (archived)
		    {
		        eventPublisher.publish(new VersionArchiveEvent(version.getId()));
		    }
		    else
		    {
		        eventPublisher.publish(new VersionUnarchiveEvent(version.getId()));
		    }
	    }




	    // Describes the root cause of an exception, optionally with its stack trace
	    public static String getExceptionError(Throwable e, boolean bStackTrace)
	    {
    		// Walks to the innermost cause, so only the root exception is described.
    		while (e.getCause() != null)
    		{
    			e = e.getCause();
    		}
    		
    		String message = e.getMessage();
    		// A missing message becomes an empty string, so the output never contains "null".
    		if(message == null)
    			message = "";
    		
    		if(bStackTrace)
    		{
		    	Writer result = new StringWriter();
		    	PrintWriter printWriter = new PrintWriter(result);
		    	e.printStackTrace(printWriter);
		    	// Class.toString adds the "class " prefix: a RuntimeException wrapping an
		    	// IOException with message "disk" gives "class java.io.IOException : disk", and
		    	// here the root cause's stack trace follows after CRLF.
		    	return e.getClass().toString()+ " : " + message + "\r\n" + result.toString();
    		}
    		else
    		{
    			return e.getClass().toString()+ " : " + message;
    		}
	    }

		public String getValueString(Object object)
	    {
			// Collections are rendered recursively in brackets, for example a list of two sprints
			// named a and b gives "[a, b]".
			if(object instanceof Collection)
			{
				@SuppressWarnings("unchecked")
				Collection<Object> collection = (Collection<Object>)object;
				StringBuilder builder = new StringBuilder();
				builder.append('[');
		        boolean bFirst = true;
				for (Object iter : collection) {
					if(!bFirst)
						builder.append(", ");
					else
			            bFirst = false;
					builder.append(getValueString(iter));
				}
	            builder.append(']');
	            return builder.toString();
			}
			
    		// Sprints render as their name and Crowd users as their user name, not their toString
    		// text.
    		if(object instanceof Sprint)
    			return ((Sprint)object).getName();

    		if(object instanceof com.atlassian.crowd.embedded.api.User)
    			return ((com.atlassian.crowd.embedded.api.User)object).getName();

	    	try
	    	{
	    		// Any exception from toString, including the NullPointerException from a null
	    		// object, is turned into a text description instead of being thrown.
	    		return object.toString();    			
	    	}
	    	catch(Throwable e)
	    	{
	    		String str = getExceptionError(e, false);
	    		if(object != null)
	    			str = object.getClass().toString() + " : " + str;
	    		return str;
	    	}
	    }

	    public List<Project> getSchemeAssociatedProjects(FieldConfigScheme scheme)
	    {
	    	// Returns the scheme's associated projects.
	    	return scheme.getAssociatedProjectObjects();
		}

	    // Returns the user name of the comment author
	    public String getCommentAuthorString(Comment comment)
	    {
	    	// Returns the user name, whereas CommentImpl.getAuthor returns the user key.
	    	ApplicationUser applicationUser = comment.getAuthorApplicationUser();
	    	if(applicationUser != null)
	    	{
	    		return applicationUser.getName();
	    	}
	    	else
	    		return null;
	    }

	    // Returns the user name of the comment update author
	    public String getCommentUpdateAuthorString(Comment comment)
	    {
	    	// Same as the author lookup, for the user who last edited the comment.
	    	ApplicationUser applicationUser = comment.getUpdateAuthorApplicationUser(); 
	    	if(applicationUser != null)
	    	{
	    		return applicationUser.getName();
	    	}
	    	else
	    		return null;
	    }

	    // Sets the comment author from a user name
	    public void setCommentAuthorString(MutableComment comment, String user)
	    {
	    	// Resolves the author by user name, unlike CommentImpl.setAuthor(String) which
	    	// resolves by key; null clears the author.
	    	if(user == null)
	    		comment.setAuthor((ApplicationUser)null);
	    	else
	    	{
	    		ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByNameEvenWhenUnknown(user);
	    		comment.setAuthor(applicationUser);
	    	}
	    }
	    
	    

	    // Sets the comment update author from a user name
	    public void setCommentUpdateAuthorString(MutableComment comment, String user)
	    {
	    	// Name-based lookup for the update author; null clears it.
	    	if(user == null)
	    		comment.setUpdateAuthor((ApplicationUser)null);
	    	else
	    	{
	    		ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByNameEvenWhenUnknown(user);
	    		comment.setUpdateAuthor(applicationUser);
	    	}
	    }

	    public ApplicationUser getApplicationUser(User user)
	    {
	    	if(user == null)
	    		return null;
	    	
	    	// Looks up the application user by name, which can give null if no such user exists.
	    	return ComponentAccessor.getUserManager().getUserByName(safeGet(user).getName());
	    }
	    
	    public static <T> T getComponent(Class<T> componentClass)
	    {
		    // Shared accessor used by getPropertiesManager and the attachment helpers.
		    return ComponentAccessor.getComponent(componentClass);
	    }


	    public Collection<IssueType> getAssociatedIssueTypes(FieldConfigScheme scheme)
	    {
	        // Returns the scheme's associated issue types.
	        return scheme.getAssociatedIssueTypeObjects();
	    }
	    
	    public File getAttachmentFile(Attachment attachment)
	    {
	    	// The attachment store is fetched through the component accessor on each call.
	    	return getComponent(AttachmentStore.class).getAttachmentFile(attachment);
	    }
	    
	    public File getAttachmentDirectory(Issue issue)
	    {
	        // Asks the attachment store for the issue's attachment directory.
	        return getComponent(AttachmentStore.class).getAttachmentDirectory(issue, true);
	    }
	    


	    /**
	     * Turns each search filter it consumes into a child of the output message, keyed by the
	     * filter id and holding its name. iFilter counts the filters consumed so the caller can
	     * read the total afterwards.
	     */
	    public class SearchRequestConsumer implements Consumer<SearchRequest>
	    {
	        private final RenrevikServiceImpl.RenrevikMessage output;
			public int iFilter;
	    	
	    	public SearchRequestConsumer(RenrevikServiceImpl.RenrevikMessage output) 
	    	{
	            this.output = output;
	            this.iFilter = 0;
			}

	        @Override
	        public void consume(@Nonnull SearchRequest filter)
	        {
	            RenrevikServiceImpl.RenrevikMessage outFilter = output.f_CreateChild(Long.toString(filter.getId()));
	            outFilter.f_SetValue("name", filter.getName());
	            // Counts filters as they are written.
	            iFilter++;
	        }

	    }



	    @SuppressWarnings("unchecked")
		public Object getTypedCascadingSelectCollection(OptionsManager optionsManager, Long parent, Long child) 
		{
	        // Builds the value map a cascading select field expects: the parent option under a
	        // null key and, when present, the child option under key "1". The HashMap accepts the
	        // null key.
	        final Map<String, Object> newValues = new HashMap<String, Object>();
	        final Option parentOptionObj = optionsManager.findByOptionId(parent);
	        // An unknown parent id still produces an entry, holding whatever the options manager
	        // returned.
	        newValues.put(null, parentOptionObj);

	        // -1 means no child option
	        if (child.longValue() != -1)
	        {
	            final Option childOptionObj = optionsManager.findByOptionId(child);
	            newValues.put("1", childOptionObj);
	        }
	        
			return newValues;
		}

	    @SuppressWarnings("unchecked")
		public Option getCascadingSelectOption(Map<String, Object> map, String index)
	    {
	        // A null index returns the parent option and "1" returns the child option, matching
	        // the keys used above.
	        return (Option) map.get(index);
	    }
	    
}
