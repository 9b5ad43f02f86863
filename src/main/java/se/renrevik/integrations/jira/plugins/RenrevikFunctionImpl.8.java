package se.renrevik.integrations.jira.plugins;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies field values received from Renrevik to Jira issues, using the Jira managers wired into
 * the public fields below.
 */
public class RenrevikFunctionImpl {
    private Logger logger = LoggerFactory.getLogger(RenrevikFunctionImpl.class);

    
    public RenrevikVersionSpecificImp versionSpecific;
    public CustomFieldManager customFieldManager;
    public OptionsManager optionsManager;
    public IssueManager issueManager;
    public ProjectManager projectManager;
    public ProjectComponentManager projectComponentManager;
    public ConstantsManager constantsManager;
    public WorkflowManager workflowManager;
    public VersionManager versionManager;
    public SubTaskManager subTaskManager;
    public IssueLinkManager issueLinkManager;
    private RenrevikVersionSpecificImp.LocalUserManager userManager;
    
    private String startDateColumn = null;

    
    // Events that we will let through even if there were no changes locally (used on specific renrevik columns)
    public final ThreadLocal<Set<String>> forceUpdateIssueEvents = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            return new TreeSet<String>();
        }
    };    
    
    /**
     * Selects how select and multi-select values are represented: when true as Option objects,
     * when false as plain option value strings. Every select branch in setIssueValues reads this
     * flag.
     */
    boolean bNewSelectHandling = false;
    /**
     * One key/value pair from the incoming message, copied out of the map so the pairs can be
     * re-sorted before they are applied.
     */
    private class SetIssueValuesEntry {
        public String m_Key;
        public RenrevikServiceImpl.RenrevikMessage m_Value;
        SetIssueValuesEntry(String _Key, RenrevikServiceImpl.RenrevikMessage _Value) {
            m_Key = _Key;
            m_Value = _Value;
        }
    }
    /**
     * Shared by all instances; it decides the order in which incoming keys are applied.
     */
    static SetIssueValuesComparator setIssueValuesComparator = new SetIssueValuesComparator();
    
    /**
     * Copies each child of issueParams onto the issue and returns true if anything on the issue
     * changed. A key that fails records an error and is skipped with continue, and the remaining
     * keys are still applied. While the issue is not yet created, every key except
     * projectissuetype is only copied into needCreateParams. setCustomFields, when not null,
     * collects the custom field keys that were given a value or explicitly unset.
     */
    private boolean setIssueValues(MutableIssue issue, RenrevikServiceImpl.RenrevikMessage issueParams, RenrevikVersionSpecificImp.User user, boolean isUpdate, RenrevikServiceImpl.RenrevikErrors errors, RenrevikServiceImpl.RenrevikMessage needCreateParams, Set<String> setCustomFields) throws Exception {
        boolean bChanged = false;
        
        LinkedList<SetIssueValuesEntry> updateOrder = new LinkedList<SetIssueValuesEntry>();
        for (Map.Entry<String, RenrevikServiceImpl.RenrevikMessage> param : issueParams.m_Children.entrySet()) {
            updateOrder.addLast(new SetIssueValuesEntry(param.getKey(), param.getValue()));
        }
        // Keys are applied in comparator order, not message order, and each key sees the effects
        // of those applied before it. For example, custom field configs depend on the project and
        // issue type set by projectissuetype.
        Collections.sort(updateOrder, setIssueValuesComparator);
        for (SetIssueValuesEntry param : updateOrder) {
            String key = param.m_Key;
            String value = param.m_Value.m_Value;
            // An "Unset" child replaces the value with the "#UNSET#" sentinel. The sentinel is not
            // empty, so isEmpty checks treat it as a real value. Only the select branch and the
            // setCustomFields check test for it explicitly.
            if (param.m_Value.f_HasChild("Unset")) {
                value = "#UNSET#";
            }
            boolean bUpdatedInCreate = false;
            // On an issue that is not yet created, this key sets the project and type and is also
            // copied into needCreateParams at the end of this branch.
            if (key.equals("projectissuetype")) {
                bUpdatedInCreate = true;
                JiraWorkflow oldWorkflow = null;
                
                if (issue.isCreated()) {
                    oldWorkflow = workflowManager.getWorkflow(issue);
                }
                if (value.isEmpty()) {
                    errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotRemoveProjectIssueType");
                    continue;
                }
                // Expected format is "projectKey;issueTypeId", and both parts are required.
                String[] projectIssueType = value.split(";");
                String projectKey = projectIssueType[0];
                String issueType = projectIssueType[1];
                Long ProjectID = null;
                Project project = projectManager.getProjectObjByKey(projectKey);
                if (project == null) {
                    errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchProjectWhenSettingIssueType", projectKey);
                    continue;
                }
                Long oldValue = null;
                Project oldObject = issue.getProjectObject();
                if (oldObject != null) oldValue = oldObject.getId();
                Long newValue = project.getId();
                ProjectID = project.getId();
                // A created issue cannot change project. Only an issue still being built may have
                // its project set here.
                if (!safeEquals(oldValue, newValue)) {
                    if (issue.isCreated()) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotMoveIssueBetweenProjects");
                        continue;
                    }
                    issue.setProjectId(newValue);
                    bChanged = true;
                }
                String newIssueTypeName = "Unknown";
                String oldValue1 = null;
                IssueType oldObject1 = issue.getIssueTypeObject();
                if (oldObject1 != null) oldValue1 = oldObject1.getId();
                String newValue1 = issueType;
                IssueType newIssueType = null;
                if (newValue1 != null) {
                    newIssueType = constantsManager.getIssueTypeObject(newValue1);
                    if (newIssueType != null) newIssueTypeName = newIssueType.getName();
                }
                if (!safeEquals(oldValue1, newValue1)) {
                    // if there are values, check that we can change the issue type
                    if (newValue1 != null && newIssueType != null && issue.isCreated()) {
                        if (issue.isSubTask() && !newIssueType.isSubTask()) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotSetNonSubTask");
                            continue;
                        } else if (!issue.isSubTask() && newIssueType.isSubTask()) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotSetSubTask");
                            continue;
                        }
                    }
                    issue.setIssueTypeId(newValue1);
                    bChanged = true;
                }
                if (issue.isCreated()) {
                    JiraWorkflow newWorkflow = workflowManager.getWorkflow(ProjectID, issueType);
                    
                    // If either workflow cannot be resolved, no migration or field cleanup is done
                    // for this key.
                    if (newWorkflow == null || oldWorkflow == null) continue;
                    // Always true, so custom fields are rechecked whenever the issue is created
                    // and both workflows exist, even when the workflow name is unchanged.
                    boolean bChangedWorkflow = true;
                    if (!safeEquals(oldWorkflow.getName(), newWorkflow.getName())) {
                        List<Status> statuses = newWorkflow.getLinkedStatusObjects();
                        if (!statuses.isEmpty()) {
                            // The current status is kept if the new workflow contains it;
                            // otherwise the first linked status is used and a warning is recorded.
                            Status newStatus = statuses.get(0);
                            Status oldStatus = issue.getStatusObject();
                            boolean bFoundStatus = false;
                            if (oldStatus != null) {
                                for (Iterator i$ = statuses.iterator(); i$.hasNext();) {
                                    Status status = (Status)i$.next();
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
                    if (bChangedWorkflow) {
                        // After a type or workflow change, clear any custom field values that are
                        // no longer valid for the new context, and record a warning for each one.
                        List<CustomField> fields = customFieldManager.getCustomFieldObjects();
                        for (CustomField field : fields) {
                            FieldConfig fieldConfig = field.getRelevantConfig(issue);
                            // No relevant config means the field no longer applies to this issue.
                            // Clearing to null is tried first to see whether it changes the value.
                            // If it does, the old value is put back before
                            // removeValueFromIssueObject runs.
                            if (fieldConfig == null) {
                                if (field.hasValue(issue) && field.canRemoveValueFromIssueObject(issue)) {
                                    Object oldValue2 = field.getValue(issue);
                                    field.getCustomFieldType().updateValue(field, issue, null);
                                    Object newValue2 = field.getValue(issue);
                                    if (!safeEquals(oldValue2, newValue2)) {
                                        field.getCustomFieldType().updateValue(field, issue, oldValue2);
                                        field.removeValueFromIssueObject(issue);
                                        String oldValueStr = "NULL";
                                        if (oldValue2 != null) oldValueStr = oldValue2.toString();
                                        bChanged = true;
                                        errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNoLongerValid", getIssueSummary(issue), newIssueTypeName, field.getName(), oldValueStr);
                                    }
                                }
                            } else {
                                RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(field.getCustomFieldType());
                                if (safeGet(customFieldType) instanceof SelectCFType) {
                                    if (bNewSelectHandling) {
                                        Option oldValue2 = (Option) field.getValue(issue);
                                        if (oldValue2 != null) {
                                            Options options = optionsManager.getOptions(fieldConfig);
                                            if (options != null) {
                                                Option option = options.getOptionForValue(oldValue2.getValue(), null);
                                                if (option == null) {
                                                    issue.setCustomFieldValue(field, null);
                                                    bChanged = true;
                                                    errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNoLongerValid", getIssueSummary(issue), newIssueTypeName, field.getName(), oldValue2);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        String oldValue2 = (String)field.getValue(issue);
                                        if (oldValue2 != null && !oldValue2.isEmpty()) {
                                            Options options = optionsManager.getOptions(fieldConfig);
                                            if (options != null) {
                                                Option option = options.getOptionForValue(oldValue2, null);
                                                if (option == null) {
                                                    issue.setCustomFieldValue(field, null);
                                                    bChanged = true;
                                                    errors.addWarning(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CustomFieldNoLongerValid", getIssueSummary(issue), newIssueTypeName, field.getName(), oldValue2);
                                                }
                                            }
                                        }
                                    }
                                } else if (safeGet(customFieldType) instanceof MultiSelectCFType) {
                                    Object oldValueFree = field.getValue(issue);
                                    Options options = optionsManager.getOptions(fieldConfig);
                                    if (options != null) {
                                        Object newValueFree = null;
                                        StringBuilder invalidValues = new StringBuilder();
                                        if (bNewSelectHandling) {
                                            List<Option> oldValue2 = (List<Option>)oldValueFree;
                                            if (oldValue2 != null && !oldValue2.isEmpty()) {
                                                List<Option> newValue2 = new ArrayList<Option>();
                                                newValueFree = newValue2;
                                                boolean bFirst = true;
                                                for (Option entry : oldValue2) {
                                                    Option option = null;
                                                    // Options are matched by id in the new handling and
                                                    // by value string in the old handling.
                                                    if (entry != null) option = options.getOptionById(entry.getOptionId());
                                                    if (option == null) {
                                                        if (bFirst) bFirst = false; else invalidValues.append(", ");
                                                        invalidValues.append("'");
                                                        invalidValues.append(entry != null ? entry.getValue() : "NULL");
                                                        invalidValues.append("'");
                                                    } else newValue2.add(option);
                                                }
                                            }
                                        } else {
                                            Collection<String> oldValue2 = (Collection<String>)oldValueFree;
                                            if (oldValue2 != null && !oldValue2.isEmpty()) {
                                                Collection<String> newValue2 = new ArrayList<String>();
                                                newValueFree = newValue2;
                                                boolean bFirst = true;
                                                for (String entry : oldValue2) {
                                                    Option option = options.getOptionForValue(entry, null);
                                                    if (option == null) {
                                                        if (bFirst) bFirst = false; else invalidValues.append(", ");
                                                        invalidValues.append("'");
                                                        invalidValues.append(entry);
                                                        invalidValues.append("'");
                                                    } else newValue2.add(entry);
                                                }
                                            }
                                        }
                                        // If any entry failed to match, the whole field is
                                        // cleared, not just the invalid entries. newValueFree is
                                        // used only to detect that something was dropped.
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
            if (!issue.isCreated() && !bUpdatedInCreate) needCreateParams.m_Children.put(param.m_Key, param.m_Value);
            else if (issue.isCreated() && !bUpdatedInCreate) {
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
                    // An empty value means clear the field. Type branches below may replace
                    // newValue with a parsed value.
                    if (!value.isEmpty()) newValue = value;
                    Object oldValue = null;
                    if (issue.isCreated()) oldValue = customField.getValue(issue);
                    
                    boolean bInvalidFieldConfig = false;
                    // A field with no config for this issue may be cleared but not set. This flag
                    // later stops the write.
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
                            long time = (long)(Long.parseLong(value) * 1000L);
                            Timestamp ts = new Timestamp(time);
                            newValue = ts;
                        }
                    } else if (safeGet(customFieldType) instanceof DateCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            newValue = parseDateStringFromRenrevik(value);
                        }
                        // The configured start date column and duedate are handled together. If
                        // either one changes, the due date is written and both keys are added to
                        // the forced events, so both are let through even if they have no local
                        // change.
                        if (startDateColumn != null && safeEquals(key, startDateColumn)) {
                            boolean bStartEndChanged = false;
                            if (!safeEquals(oldValue, newValue)) {
                                bStartEndChanged = true;
                            }
                            // duedate is applied here when it comes with the start column, and its
                            // own branch further down skips it in that case.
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
                            Project project = this.projectManager.getProjectObj(Long.parseLong(value));
                            if (project != null) newValue = versionSpecific.getProjectCFFieldValue(project);
                            else newValue = null;
                        }
                    } else if (safeGet(customFieldType) instanceof VersionCFType) {
                        // The result keeps the issue's existing archived versions and adds the
                        // versions requested by id.
                        if (oldValue == null) oldValue = new ArrayList<Version>();
                        // resetChanged and getChanged detect whether getVersionIDs added any
                        // errors. If it did, this key is skipped.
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
                            if (bNewSelectHandling) {
                                Options options = optionsManager.getOptions(fieldConfig);
                                String indexName = this.convertFromIDToName(key, value, errors, fieldConfig, customField, issue);
                                if (options == null || indexName == null) newValue = null;
                                else newValue = options.getOptionForValue(indexName, null);
                            }
                            else newValue = this.convertFromIDToName(key, value, errors, fieldConfig, customField, issue);
                        }
                        // Select-type fields are written even when errors have been recorded.
                        // Other types need errors to be empty, and errors is shared by all keys in
                        // this call.
                        bAllowError = true;
                    } else if (safeGet(customFieldType) instanceof MultiSelectCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            String s = this.convertFromIDToName(key, value, errors, fieldConfig, customField, issue);
                            String[] Indeces = s.split(";");
                            if (bNewSelectHandling) {
                                Options options = optionsManager.getOptions(fieldConfig);
                                List<Option> selected = new ArrayList<Option>();
                                if (options != null) {
                                    for (String Index : Indeces) {
                                        Option toAdd = options.getOptionForValue(Index, null);
                                        if (toAdd != null) selected.add(toAdd);
                                    }
                                }
                                newValue = selected;
                            }
                            else {
                                Collection<String> selected = new ArrayList<String>();
                                for (String Index : Indeces) {
                                    selected.add(Index);
                                }
                                newValue = selected;
                            }
                        }
                        if (bNewSelectHandling) {
                            if (oldValue != null && oldValue instanceof List<?>) {
                                boolean bFoundNull = false;
                                for (Option iter : (List<Option>)oldValue) {
                                    if (iter == null) {
                                        bFoundNull = true;
                                        break;
                                    }
                                }
                                // Applied later through updateValue, just before the new value is
                                // set.
                                if (bFoundNull) { // old value without its null entries, written before the new value
                                    oldValuePatch = new ArrayList<Option>();
                                    for (Option iter : (List<Option>)oldValue) {
                                        if (iter != null) ((List<Option>)oldValuePatch).add(iter);
                                    }
                                }
                            }
                        }
                        bAllowError = true;
                    } else if (safeGet(customFieldType) instanceof CascadingSelectCFType) {
                        if (value.isEmpty()) {
                            newValue = null;
                        } else {
                            // split drops trailing empty strings, so a value such as ";;" gives
                            // length 0. A second id, when present, is the child option; otherwise
                            // -1 is passed.
                            String[] Ix = value.split(";");
                            if (Ix.length < 1) {
                                errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CouldNotSetCascadingSelectOption", customField.getName(), getIssueSummary(issue));
                                continue;
                            }
                            Object newValues = versionSpecific.getTypedCascadingSelectCollection(optionsManager, new Long(Ix[0]), Ix.length == 2 ? new Long(Ix[1]) : -1L);
                            
                            if (Ix.length == 2 && !Ix[1].equals("-1")) {
                                this.checkCascadingIDs(key, value, errors, fieldConfig, customField, issue);
                            } else {
                                this.checkCascadingIDs(key, Ix[0], errors, fieldConfig, customField, issue);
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
                        
                    } else if (((Object) safeGet(customFieldType)).getClass().getName().equals("com.atlassian.jirafisheyeplugin.perforce.customfields.JobCheckboxCFType")) {
                        
                    } else continue;
                    if (bAllowError || errors.isEmpty()) {
                        if (!bInvalidFieldConfig) {
                            // The key is recorded even when the value does not change.
                            if (setCustomFields != null && (newValue != null || value.equals("#UNSET#"))) setCustomFields.add(key);
                            try {
                                // bForceUpdate writes the value even when it equals the old one,
                                // as the start date column handling requires.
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
                    RenrevikVersionSpecificImp.User newValue = userManager.getUser(value);
                    // An empty value with no matching user clears the reporter.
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
                    if (value != null) {
                        // This sentinel clears the primary assignee and is stored as the only
                        // extra assignee.
                        if (value.equals("###INVALID###")) {
                            newValue = null;
                            extraUsers = new String[1];
                            extraUsers[0] = value;
                        } else if (!value.isEmpty()) {
                            // The first user becomes the assignee and the rest are kept as extras
                            // in the internal data; for example, "a;b;c" gives assignee a and
                            // extras [b, c].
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
                    String renrevikStatus = value;
                    // Statuses are matched by name within the issue's current workflow, and
                    // migration happens within that same workflow.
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
                    Long newValue = null;
                    if (!value.isEmpty()) {
                        // Hours are converted to seconds and the fraction is truncated; for
                        // example, "1.5" gives 5400, and "0.0001" gives 0.
                        Double NewFloat = Double.parseDouble(value)*3600.0;
                        newValue = (NewFloat).longValue();
                    }
                    Long oldValue = issue.getEstimate();
                    if (!safeEquals(oldValue, newValue)) {
                        issue.setEstimate(newValue);
                        bChanged = true;
                    }
                    // Clearing the remaining estimate also clears the original estimate. When the
                    // message also carries a non-empty original estimate, that key sets it.
                    // Otherwise the original estimate is filled in only when it is missing, or is
                    // 0 and the new value is positive.
                    if (newValue == null || (issueParams.f_HasChild("timeoriginalestimate") && !issueParams.f_GetValue("timeoriginalestimate").isEmpty())) {
                        if (newValue == null) {
                            Long oldValue1 = issue.getOriginalEstimate();
                            if (oldValue1 != null) {
                                issue.setOriginalEstimate(newValue);
                                bChanged = true;
                            }
                        }
                    } else {
                        Long oldValue1 = issue.getOriginalEstimate();
                        if (oldValue1 == null || (oldValue1 == 0L && newValue > 0)) {
                            issue.setOriginalEstimate(newValue);
                            bChanged = true;
                        }
                    }
                } else if (key.equals("timeoriginalestimate")) {
                    Long newValue = null;
                    if (!value.isEmpty()) {
                        Double NewFloat = Double.parseDouble(value)*3600.0;
                        newValue = (NewFloat).longValue();
                    }
                    Long oldValue = issue.getOriginalEstimate();
                    if (!safeEquals(oldValue, newValue)) {
                        if (newValue == null) {
                            // Clearing the original estimate is skipped while the message carries
                            // a non-empty remaining estimate. Otherwise both estimates are
                            // cleared.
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
                            // A remaining estimate that is sent empty in the same message blocks
                            // setting the original estimate.
                            if (issueParams.f_HasChild("timeestimate") && issueParams.f_GetValue("timeestimate").isEmpty()) {
                                continue;
                            }
                            issue.setOriginalEstimate(newValue);
                            bChanged = true;
                            // A first original estimate also becomes the remaining estimate when
                            // the issue has none and the message does not set one.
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
                    Long newValue = null;
                    if (!value.isEmpty()) {
                        Double NewFloat = Double.parseDouble(value)*3600.0;
                        newValue = (NewFloat).longValue();
                    }
                    Long oldValue = issue.getTimeSpent();
                    if (!safeEquals(oldValue, newValue)) {
                        String userName = null;
                        if (user != null) userName = safeGet(user).getName();
                        
                        // Log the difference between the new and the old time spent
                        Long newTimeSpent = null;
                        // Only the difference is logged, and missing values count as 0. For
                        // example, old 3600 and new 5400 log 1800 seconds; old 5400 and new 3600
                        // log -1800 with the "decreased" comment.
                        if (oldValue == null) oldValue = 0L;
                        if (newValue == null) newValue = 0L;
                        newTimeSpent = newValue - oldValue;
                        String comment = "Logged from Renrevik";
                        if (newTimeSpent < 0) comment = "Time spent decreased from Renrevik";
                        Worklog newEntry = new WorklogImpl(versionSpecific.worklogManager, issue, 0L, userName, comment, null, null, null, newTimeSpent);
                        newEntry = versionSpecific.worklogManager.create(safeGet(user), newEntry, null, true);
                        
                        
                    }
                } else if (key.equals("priority")) {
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
                        // Clearing the resolution clears its date, and setting a different
                        // resolution stamps the current time.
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
                    // Skipped when the start date column is in the message, because that branch
                    // has already handled duedate.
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
                    Issue oldValue = issue.getParentObject();
                    Issue newValue = null;
                    if (!value.isEmpty()) newValue = issueManager.getIssueObject(value);
                    if (!safeEquals(oldValue, newValue)) {
                        // An existing parent is changed in place. With no previous parent, a new
                        // sub-task link is created.
                        if (newValue != null) {
                            if (oldValue != null) {
                                versionSpecific.changeParent(issue, newValue, user);
                            } else {
                                subTaskManager.createSubTaskIssueLink(newValue, issue, safeGet(user));
                            }
                        } else {
                            // Removing the parent deletes every inward sub-task link and then
                            // resequences the old parent's sub-tasks.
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
                    String[] components;
                    if (value.isEmpty()) {
                        components = new String[0];
                    } else {
                        components = value.split(";");
                    }
                    ArrayList<Long> ids = new ArrayList<Long>();
                    errors.resetChanged();
                    Project projectObect = issue.getProjectObject();
                    if (projectObect == null) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/ProjectNotSetOnIssue");
                        continue;
                    }
                    Long projectID = projectObect.getId();
                    for (String id : components) {
                        // Every component id must be numeric.
                        Long componentID = Long.parseLong(id);
                        ProjectComponent projectComponent = null;
                        try {
                            projectComponent = this.projectComponentManager.find(componentID);
                        } catch (EntityNotFoundException e) { }
                        if (projectComponent == null) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchComponent", id);
                        } else if (!projectComponent.getProjectId().equals(projectID)) {
                            errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/ComponentNotValidForProject", projectComponent.getName(), projectObect.getName());
                        } else {
                            ids.add(componentID);
                        }
                    }
                    // Any bad component id rejects the whole list, and the issue's components are
                    // left as they were.
                    if (errors.getChanged()) continue;
                    try {
                        if (versionSpecific.setIssueComponents(issue, ids)) {
                            bChanged = true;
                        }
                    } catch (EntityNotFoundException e) {
                        errors.addError(key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/SettingComponentsFailed", RenrevikServiceImpl.getExceptionError(e, false));
                    }
                    
                } else if (key.equals("versions")) {
                    errors.resetChanged();
                    ArrayList<Long> ids = getVersionIDs(key, value, issue, errors, false);
                    if (errors.getChanged()) continue;
                    Collection<Version> newValue = this.versionManager.getVersions(ids);
                    // Only unarchived affected versions are compared with the requested set.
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
                    // Only unarchived versions from the requested ids are compared and written.
                    Collection<Version> newValue = filterVersionsByUnarchived(this.versionManager.getVersions(ids));
                    if (!safeEquals(oldValue, newValue)) {
                        oldValue = filterVersionsByArchivedFromRenrevik(oldValue);
                        oldValue.removeAll(newValue);
                        issue.setFixVersions(oldValue);
                        issue.setFixVersions(newValue);
                        bChanged = true;
                    }
                } else if (key.equals("created")) {
                    Timestamp oldValue = issue.getCreated();
                    Timestamp newValue = null;
                    if (!value.isEmpty()) {
                        // Seconds converted to milliseconds, as for DateTimeCFType above.
                        newValue = new Timestamp(Long.parseLong(value)*1000);
                        if (!safeEquals(oldValue, newValue)) {
                            issue.setCreated(newValue);
                            bChanged = true;
                        }
                    } else {
                        // The created date is never cleared. An empty value only logs a message,
                        // and only on update.
                        if (isUpdate) logger.info("Created update from Renrevik not valid: " + key);
                    }
                } else if (key.equals("resolutiondate")) {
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
        // True if any key changed the issue, even when other keys recorded errors.
        return bChanged;
    }

}
