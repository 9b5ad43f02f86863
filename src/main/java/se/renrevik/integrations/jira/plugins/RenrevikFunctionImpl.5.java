package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.ofbiz.core.entity.GenericValue;

public class RenrevikFunctionImpl
{
	public RenrevikServiceImpl.RenrevikMessage getAllSearchableFields(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;getAllSearchableFields");
		RenrevikServiceImpl.RenrevikMessage retVector = ret.f_CreateChild("return");
		Set<SearchableField> allFields = versionSpecific.getAllSearchableFields();
		// Keyed by id so fields go out in a stable, id-sorted order; a second field with the same
		// id replaces the first.
		TreeMap<String,SearchableField> sortedFields = new TreeMap<String,SearchableField>();
		for (SearchableField field : allFields)
			sortedFields.put(field.getId(), field);
		
		// Running index of emitted fields. It names each child "0", "1", … and becomes numEntries
		// at the end, so it must only grow when a child is created.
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
				// Matched by class name rather than instanceof, so these types are skipped even
				// when their classes are not on the classpath.
				if (typeName.equals("com.atlassian.greenhopper.customfield.rank.RankCFType") || 
					typeName.equals("com.pyxis.greenhopper.jira.customfields.RankingCFType") ||
					typeName.equals("com.atlassian.jira.toolkit.customfield.DaysLastCommented") ||
					typeName.equals("com.atlassian.jira.toolkit.customfield.VelocityDefaultTextCFType") ||
					typeName.equals("com.atlassian.jira.toolkit.customfield.DefaultTextCFType") ||
					typeName.equals("com.atlassian.jira.ext.charting.field.TimeInStatusCFType")
					) // Exclude the GreenHopper rank fields and other toolkit/charting fields.
					continue;
			}
			
			// Runs once normally. A branch below sets iExtraField to -1, so after "+= 2" it
			// becomes 1 and a second pass emits the "Archived" companion. After that it becomes 3
			// and the loop ends.
			for (int iExtraField = 0; iExtraField < 2; iExtraField += 2) // First pass for the field itself, a second pass for the "archived" info field when requested
			{
				// Still the real field id on the second pass, so the mapping check, the exclusions
				// and the type dispatch below all act on the original field.
				String id = field.getId();
				// With a null message the mapping check is skipped and already-mapped fields are
				// listed too.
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
					
					// Second pass: the companion entry takes the id and name saved by the version
					// branch, while its type and schemes still come from the original field.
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
						Collection<Resolution> priorities = constantsManager.getResolutionObjects();
						for (Resolution priority: priorities)
						{
							RenrevikServiceImpl.RenrevikMessage outItem = outDropItems.f_CreateChild(Integer.toString(iDropItem));
							outItem.f_SetValue("id", priority.getId());
							outItem.f_SetValue("name", priority.getName());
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
						
						// Only arm the second pass from the first one. On the second pass
						// iExtraField is 1 and must stay non-zero, or the loop would never end.
						if (iExtraField == 0)
							iExtraField = -1;
						// For example, "fixVersions" yields the companion id
						// "fixVersionsArchived".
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
						// An empty key falls back to the implementing class name, so "type" is
						// never sent empty.
						if (typeKey.equals(""))
							typeKey = safeGet(customFieldType).getClass().getName();
						outField.f_SetValue("type", typeKey);
						
						List<FieldConfigScheme> configSchemes = cfield.getConfigurationSchemes();
						
						RenrevikServiceImpl.RenrevikMessage outSchemes = outField.f_CreateChild("schemes");
						int iScheme = 0;
						// One child per configuration scheme, indexed from "0". Each scheme
						// carries its own projects, issue types, options and default.
						for (FieldConfigScheme scheme: configSchemes)
						{
							String schemeName = scheme.getName();
							RenrevikServiceImpl.RenrevikMessage outScheme = outSchemes.f_CreateChild(Integer.toString(iScheme));
							outScheme.f_SetValue("name", schemeName);
							
							boolean bIsGlobalScheme = scheme.isGlobal(); 
							if (bIsGlobalScheme)
								schemeName = "Global";
							
							StringBuilder builder = new StringBuilder();
							List<Project> assocProjects = versionSpecific.getSchemeAssociatedProjects(scheme);
							boolean bFirst = true;
							// Project keys joined with ";", for example "ABC;DEF". There is no
							// trailing separator, and no projects gives "".
							for (Project proj: assocProjects)
							{
								if (bFirst)
									bFirst = false;
								else 
									builder.append(";");
								builder.append(proj.getKey());
							}
							outScheme.f_SetValue("projects", builder.toString());
							
							StringBuilder builder1 = new StringBuilder();
							Collection<IssueType> issueTypes = versionSpecific.getAssociatedIssueTypes(scheme);
							// A null collection or null entries give an empty or shorter list
							// instead of failing.
							if (issueTypes != null)
							{
								boolean bFirst1 = true;
								for (IssueType type: issueTypes)
								{
									if (type != null)
									{
										if (bFirst1)
											bFirst1 = false;
										else
											builder1.append(";");
										builder1.append(type.getId());
									}
								}
							}
							outScheme.f_SetValue("issuetypes", builder1.toString());
							
							FieldConfig fieldConfig = scheme.getOneAndOnlyConfig();
							Object defaultValue = safeGet(customFieldType).getDefaultValue(fieldConfig);
							if (defaultValue != null)
							{
								// Exclude the default value of "EpicColorCFType"
								String fieldTypeName = safeGet(customFieldType).getClass().getName();
								if (fieldTypeName.equals("com.atlassian.greenhopper.customfield.epiccolor.EpicColorCFType"))
									defaultValue = null;
							}
							// Fetched for every type, but read only in the select-type branch
							// below.
							Options options = optionsManager.getOptions(fieldConfig);
							// Non-select types are mapped to a known type key here. A type that
							// matches none of these keeps the typeKey written earlier.
							if (!(safeGet(customFieldType) instanceof MultiSelectCFType || 
								 safeGet(customFieldType) instanceof SelectCFType ||
								 safeGet(customFieldType) instanceof CascadingSelectCFType)
								)
							{
								if (safeGet(customFieldType) instanceof ProjectCFType)
								{
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:project");
									
									List<Project> projects = projectManager.getProjectObjects();
									// With no projects, no dropListItems child is written at all,
									// unlike the select branch, which always writes one.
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
									
									// Version custom fields get an "Archived" companion, the same
									// as the built-in version fields.
									if (iExtraField == 0)
										iExtraField = -1;
									extraFieldName = "Archived " + field.getName();
									extraFieldID = id + "Archived";
								}
								else if (safeGet(customFieldType) instanceof DateCFType)
								{
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:datepicker");
									// The "use now" setting replaces any stored default with the
									// USE_NOW_DATE marker.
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
								// The outer condition ensures that one of these matches and
								// replaces the typeKey written earlier.
								if (safeGet(customFieldType) instanceof MultiSelectCFType)
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:multiselect");
								else if (safeGet(customFieldType) instanceof CascadingSelectCFType)
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect");
								else if (safeGet(customFieldType) instanceof SelectCFType)
									outField.f_SetValue("type", "com.atlassian.jira.plugin.system.customfieldtypes:select");
								// Always created, so a select field with no options still sends
								// numEntries "0".
								RenrevikServiceImpl.RenrevikMessage outDropItems = outScheme.f_CreateChild("dropListItems");
								int iDropItem = 0;
								if (options != null && !options.isEmpty())
								{
									for (Iterator i = options.iterator(); i.hasNext(); ) {
										Object optionRaw = i.next();
										Option option = (Option)optionRaw;
										RenrevikServiceImpl.RenrevikMessage outItem = outDropItems.f_CreateChild(Integer.toString(iDropItem));
										outItem.f_SetValue("id", Long.toString(option.getOptionId()));
										outItem.f_SetValue("name", option.getValue());
										// Every cascading option gets a dropListSubItems child,
										// with numEntries "0" when it has no children.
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
							// Written per scheme and only when set. It is sent through toString,
							// so its format depends on the value's class.
							if (defaultValue != null)
								outScheme.f_SetValue("defaultValue", defaultValue.toString());
							
							++iScheme;
						}
						outSchemes.f_SetValue("numEntries", Integer.toString(iScheme));
					}
				}
			}
		}

		// Count of children actually created, which excludes skipped, mapped and hard-excluded
		// fields.
		retVector.f_SetValue("numEntries", Integer.toString(iField));
		
		return ret;
	}
	
	public List<Project> getAllProjects()
	{
		return projectManager.getProjectObjects();
	}
	public Project getProject(String projectID) 
	{
		return projectManager.getProjectObjByKey(projectID);
	}
	
	
	/**
	 * The "name" value may list several groups separated by ";", each trimmed. The reply merges
	 * their members, each user name appearing once. A missing "name" value fails at split.
	 */
	public RenrevikServiceImpl.RenrevikMessage getGroup(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		String name = message.f_GetValue("name");
		
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;getGroup");
		RenrevikServiceImpl.RenrevikMessage retGroup = ret.f_CreateChild("return");
		String[] groups = name.split(";");
		if (groups != null)
		{
			// Echoes the raw, untrimmed request value.
			retGroup.f_SetValue("name", name);
			RenrevikServiceImpl.RenrevikMessage members = retGroup.f_CreateChild("users");
			// Dedupes by user name across all requested groups. Output order follows the groups in
			// the request, then the order getGroupUsers returns.
			Set<String> addedUsers = new TreeSet<String>();
			int iIndex = 0;
			for (String groupName : groups)
			{
				groupName = groupName.trim();
				RenrevikVersionSpecificImp.Group group = userManager.getGroup(groupName);
				// Unknown group names are silently skipped and add no members.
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

	private SharedEntitySearchParameters buildSearchParameters(String name)
	{
        SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder();
        builder.setName(name);
        builder.setDescription(null);
        builder.setUserName(null);
        builder.setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.OR);
        return builder.toSearchParameters();
    }
	

	private RenrevikVersionSpecificImp.LocalUserManager userManager;
	public ProjectManager projectManager = null;
	public OptionsManager optionsManager = null;
	public ConstantsManager constantsManager = null;
	public RenrevikVersionSpecificImp versionSpecific = null;
	private List<GenericValue> issueTypes;
    
}
