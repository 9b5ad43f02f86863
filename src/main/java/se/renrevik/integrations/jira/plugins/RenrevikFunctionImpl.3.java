package se.renrevik.integrations.jira.plugins;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.project.version.VersionStore;
import com.atlassian.jira.rpc.exception.RemoteException;
import com.pyxis.greenhopper.GreenHopper;
import com.pyxis.greenhopper.jira.boards.context.BoardContext;
import com.pyxis.greenhopper.jira.boards.context.DefaultBoardContext;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;
import com.pyxis.greenhopper.jira.configurations.VersionAssociations;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenrevikFunctionImpl
{
    private Logger logger = LoggerFactory.getLogger(RenrevikFunctionImpl.class);
    
    public RenrevikVersionSpecificImp versionSpecific;
    
    public CustomFieldManager customFieldManager;
    public OptionsManager optionsManager;
    public IssueManager issueManager;
    public ProjectManager projectManager;
    public VersionManager versionManager;
    public GreenHopper greenHopper;
    public VersionStore versionStore;
    
    private RenrevikServiceImpl.RenrevikConnection connection;

    boolean bNewSelectHandling = false;

    class DropListItem
    {
        DropListItem(String renrevikID, String jiraName)
        {
            this.renrevikID = renrevikID;
            this.jiraName = jiraName;
        }
        String renrevikID;
        String jiraName;
    }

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
            // Both the ID and the database GUID must be non-null before an instance is hashed. Two
            // instances match only when both strings match, so the same ID from two databases
            // gives two versions.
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
        RenrevikServiceImpl.RenrevikMessage projectKeysMessage = message.f_GetChild("projectKeys");
        String databaseGUID = message.f_GetValue("databaseGUID");
        RenrevikServiceImpl.RenrevikMessage valuesMessage = message.f_GetChild("values");
        
        HashMap<LocalVersion, LocalVersion> newVersions = new HashMap<LocalVersion, LocalVersion>();
        
        int nValues = Integer.parseInt(valuesMessage.f_GetValue("numEntries"));
        for(int i = 0; i < nValues; i++)
        {
            RenrevikServiceImpl.RenrevikMessage sprintData = valuesMessage.f_GetChild(Integer.toString(i));

            String idKey = sprintData.f_GetValue("renrevikID");
            String name = sprintData.f_GetValue("jiraVersionName");
            
            Date startDate = null;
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
            if (sprintData.f_HasChild("archived"))
                newVersion.setArchived(true);
            // The key and the value are the same object, so a probe built from only ID and GUID
            // returns the full entry with its name, dates and parents.
            newVersions.put(newVersion, newVersion);
        }
        
        // The tag may sit anywhere in the description, because find() is used. The GUID is digits
        // only and the ID may be negative. For example, "RenrevikSprint (#12,-3)" gives GUID "12"
        // and ID "-3". The prefix goes into the regex unquoted.
        Pattern pattern = Pattern.compile(prefix + " \\(#(\\d+),(\\-?\\d+)\\)"); // prefix + " (#DATABASEGUID,ID)"

        List<Version> changedVersions = new ArrayList<Version>();
        // This runs before any version work, so drop-down errors abort the call before any Jira
        // version is touched.
        RenrevikServiceImpl.RenrevikMessage retMessage = this.populateDropDown(message);
        RenrevikServiceImpl.RenrevikMessage versionProjectMap = retMessage.f_GetChild("return").f_CreateChild("versionMap");
        
        int nProjectKeys = Integer.parseInt(projectKeysMessage.f_GetValue("numEntries"));
        for(int i = 0; i < nProjectKeys; i++)
        {
            Project project = projectManager.getProjectObjByKey(projectKeysMessage.f_GetValue(Integer.toString(i)));
            Long projectID = project.getId();

            // The board context is built as the integration user, and it carries the
            // master/sub-version links for this project.
            BoardContext boardCtx = new DefaultBoardContext(project, versionSpecific.getOSUser(safeGet(getIntegrationUser())));
            VersionAssociations versionAssociations = boardCtx.getVersionAssociations();

            RenrevikServiceImpl.RenrevikMessage versionMap = versionProjectMap.f_CreateChild(project.getKey());
            ProjectConfiguration projectConfiguration = this.greenHopper.getConfiguration(project);
            
            boolean bProjectConfigChanged = false;
            // This holds every tagged version in the project, including ones absent from the
            // message, so that only truly new entries are created below.
            HashMap<LocalVersion, LocalVersion> oldVersions = new HashMap<LocalVersion, LocalVersion>();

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
                oldVersions.put(oldVersion, oldVersion);

                LocalVersion found = newVersions.get(oldVersion);
                if (found == null)
                    continue;

                boolean bChanged = false;

                // Name, release date and archive state belong to the Jira version itself. Start
                // and end dates are kept separately in the board project configuration.
                if (!safeEquals(found.getRenrevikName(), version.getName()))
                {
                    version.setName(found.getRenrevikName());
                    bChanged = true;
                }

                if (!safeDateEquals(found.getRenrevikEndDate(), version.getReleaseDate()))
                {
                    version.setReleaseDate(found.getRenrevikEndDate());
                    bChanged = true;
                }
                if (version.isArchived() != found.getArchived())
                {
                    bChanged = true;
                    version.setArchived(found.getArchived());

                    // archiveVersion persists the state, and the refetched object is what later
                    // steps and changedVersions use.
                    versionManager.archiveVersion(version, found.getArchived());
                    // So get a new version representing the new state.
                    version = versionManager.getVersion(version.getId());

                    versionSpecific.publishArchived(version, found.getArchived());
                }
                
                // Only the project configuration changes here, so this alone does not put the
                // version into changedVersions.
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

                // m_UsedVersions is an instance field and keeps growing across calls on this
                // object.
                m_UsedVersions.add(desc);

                versionMap.f_SetValue(found.getRenrevikID(), version.getId().toString());
                RenrevikServiceImpl.RenrevikMessage parents = found.getParentIDs();
                Long wantedMaster = null;
                // A missing parent for this project key means the version must have no master, so
                // an existing master is removed.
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
            
            // Board configuration is saved at most once per project, and only when a master link
            // changed.
            if (bMastersChanged)
                boardCtx.saveConfiguration();

            for(Map.Entry<LocalVersion, LocalVersion> entry : newVersions.entrySet())
            {
                LocalVersion newVersion = entry.getValue();
                // containsValue relies on LocalVersion.equals, so a match needs the same ID and
                // GUID, whatever the name or dates.
                if (oldVersions.containsValue(newVersion))
                    continue;

                // The description is written in the same tagged form the pattern reads, so the
                // next sync finds this version instead of creating it again. For example, GUID 12
                // and ID 5 give "RenrevikSprint (#12,5)".
                Version createdVersion = this.versionManager.createVersion(newVersion.getRenrevikName(), newVersion.getRenrevikEndDate(), 
                        prefix + " (#" + newVersion.m_DatabaseGUID + "," + newVersion.m_ID + ")", projectID, null);
                // New versions are created unarchived and then archived, because createVersion
                // takes no archive flag.
                if (newVersion.getArchived())
                {
                    createdVersion.setArchived(true);
                    versionManager.archiveVersion(createdVersion, true);
                    // So get a new version representing the new state.
                    createdVersion = versionManager.getVersion(createdVersion.getId());

                    versionSpecific.publishArchived(createdVersion, true);
                }
                
                projectConfiguration.setVersionStartDate(createdVersion, newVersion.getRenrevikStartDate());
                projectConfiguration.setVersionEndDate(createdVersion, newVersion.getRenrevikEndDate());
                bProjectConfigChanged = true;

                m_UsedVersions.add(createdVersion.getDescription());
                versionMap.f_SetValue(newVersion.getRenrevikID(), createdVersion.getId().toString());
            }
            if (bProjectConfigChanged)
                projectConfiguration.save();
        }

        // Versions from every project are stored in one call, after all the project loops have
        // run.
        this.versionStore.storeVersions(changedVersions);
        return retMessage;
    }
    
    public RenrevikServiceImpl.RenrevikMessage setVersionAssociation(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        RenrevikServiceImpl.RenrevikMessage projectKeysMessage = message.f_GetChild("projectKeys");
        
        int nProjectKeys = Integer.parseInt(projectKeysMessage.f_GetValue("numEntries"));
        for(int i = 0; i < nProjectKeys; i++)
        {
        }

        return this.setVersions(message, "RenrevikRelease");
    }

    public RenrevikServiceImpl.RenrevikMessage setMilestones(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        return this.setVersions(message, "RenrevikRelease");
    }
    public RenrevikServiceImpl.RenrevikMessage setSprints(RenrevikServiceImpl.RenrevikMessage message) throws Exception
    {
        return this.setVersions(message, "RenrevikSprint");
    }

    /**
     * Returns issues holding the option whose relevant field config equals the given one. Issues
     * of the same field under another context are left out.
     */
    public Collection<Issue> getAffectedIssues(CustomField field, FieldConfig fieldConfig, Option option)
    {
        MultipleSettableCustomFieldType customFieldType = (MultipleSettableCustomFieldType) field.getCustomFieldType();

        Collection ids = (Collection) customFieldType.getIssueIdsWithValue(field, option);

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
    
    private TreeSet<String> m_UsedVersions = new TreeSet<String>();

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
                // The message is a localization key with the column name appended after the "////"
                // separator.
                throw new RemoteException("NLocalize/NClient/NGui/NJiraIntegration/NMessages/FieldNotFound&&&&str////" + column);
            }
            
            // The null project and issue type select the field's global context, so this always
            // works on the global option list.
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
            values.setSize(nValues);
            for(int i = 0; i < nValues; i++)
            {
                RenrevikServiceImpl.RenrevikMessage child = valuesMessage.f_GetChild(Integer.toString(i));;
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
            if (columnMappings != null && !columnMappings.isEmpty())
            {
                String[] mappings = columnMappings.split(",");
                for(String mapping : mappings)
                {
                    String[] keyValue = mapping.split("=");
                    String renrevikID = keyValue[0];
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

            // Options are collected here and removed after the loop, so the option list is not
            // changed while it is being iterated.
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
                    // If the rename failed, this entry is later overwritten by the option created
                    // from the still-present valueMap entry.
                    idMapping.put(renrevikID, optionID);
                }
            }
            
            // Fix problems found, and iterate for missing entries as well
            for(Option removeOption : toRemove)
            {
                // Values are cleared from issues before the option is deleted, so no issue keeps
                // pointing at a removed option.
                removeValuesFromIssues(field, fieldConfig, removeOption, issuesToReindex);
                options.removeOption(removeOption);
            }
            for(Map.Entry<String, String> entry : valueMap.entrySet())
            {
                String renrevikID = entry.getKey();
                String jiraName = entry.getValue();
                
                // Parent 0 and sequence 0 are placeholders. The real order is set in the
                // sequencing loop.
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
                // Only root options are passed, because the sequences set above are on the root
                // options.
                this.optionsManager.updateOptions(options.getRootOptions()); 
            }

            // Serialize the new mapping
            StringBuilder builder = new StringBuilder();
            // TreeMap gives string order, so "10" comes before "9" in the stored mapping.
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
            // A null default means none. An empty defaultValue string always leaves the default as
            // null.
            Object oldValue = null;
            Object defaultValue = null;
            
            RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(field.getCustomFieldType());

            String defaultValueIn = message.f_GetValue("defaultValue");
            
            if (safeGet(customFieldType) instanceof SelectCFType)
            {
                bSetDefault = true;
                if (!defaultValueIn.isEmpty())
                {
                    // With bNewSelectHandling the default is an Option found by value, and an
                    // unknown value gives null. Otherwise the raw string is passed through.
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
                        // Multi-select defaults are separated by ';'. In new handling, names with
                        // no matching option are dropped.
                        for (String strIndex : defaultValueIn.split(";"))
                        {
                            Option toAdd = options.getOptionForValue(strIndex, null);
                            if ( toAdd != null )
                                selected.add(toAdd);
                        }
                        defaultValue = selected;
                    }
                    else
                    {
                        Collection<String> selected = new ArrayList<String>();
                        for (String strIndex : defaultValueIn.split(";"))
                        {
                            selected.add(strIndex);
                        }
                        defaultValue = selected;
                    }
                }

                // An empty stored default is treated like null, so an empty request does not count
                // as a change against it.
                Collection<Object> oldValueTyped = (Collection<Object>)field.getCustomFieldType().getDefaultValue(fieldConfig);
                if (oldValueTyped != null && !oldValueTyped.isEmpty())
                    oldValue = oldValueTyped;
            }
            
            if (bSetDefault && !safeEquals(oldValue, defaultValue))
            {
                // The expected-change window is opened at most once. bChanged records that it is
                // open, so the finally block closes it, and it is also reported back as "changed".
                if (!bChanged && connection != null)
                    bChanged = connection.f_BeginExpectedConfigChange();
                field.getCustomFieldType().setDefaultValue(fieldConfig, defaultValue);
            }                

            // The response lists every option now on the field, in list order, as id/name pairs
            // plus numEntries.
            RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;populateDropDown");
            RenrevikServiceImpl.RenrevikMessage retVector = ret.f_CreateChild("return");
            int iIndex = 0;
            iter = options.iterator();
            while (iter.hasNext())
            {
                Option option = (Option) iter.next();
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
            // The field cache is refreshed and the change window closed even when an exception
            // escapes after options were modified.
            if (bListChanged && field != null)
                updateFieldCacheForField(field);
            if (bChanged && connection != null)
                connection.f_EndExpectedConfigChange();
        }
    }
}
