package se.renrevik.integrations.jira.plugins;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.workflow.WorkflowManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.ofbiz.core.entity.GenericValue;

public class RenrevikFunctionImpl
{
	public RenrevikVersionSpecificImp versionSpecific;
	
	public CustomFieldManager customFieldManager;
	public IssueManager issueManager;
	public ConstantsManager constantsManager;
	public WorkflowManager workflowManager;
	public IssueFactory issueFactory;
	public CommentManager commentManager;
	public PermissionManager permissionManager;
	public PermissionSchemeManager permissionSchemeManager;

	private RenrevikVersionSpecificImp.LocalUserManager userManager;

	private CustomField renrevikChangedFromRenrevik;

	public static class RenrevikPerProjectInternalDataNode
	{
		Integer renrevikID;
	}
	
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

	public RenrevikServiceImpl.RenrevikMessage createIssue(RenrevikServiceImpl.RenrevikMessage message) throws Exception
	{
		RenrevikVersionSpecificImp.User integrationUser = getIntegrationUser();
		RenrevikVersionSpecificImp.User user = integrationUser;
		RenrevikServiceImpl.RenrevikMessage ret = new RenrevikServiceImpl.RenrevikMessage("response;createIssue");
		RenrevikServiceImpl.RenrevikMessage retMessage = ret.f_CreateChild("return");
		RenrevikServiceImpl.RenrevikErrors retErrors = new RenrevikServiceImpl.RenrevikErrors();
		
		RenrevikServiceImpl.RenrevikMessage issue = message.f_GetChild("issue");
		MutableIssue newIssue = issueFactory.getIssue();
		
		RenrevikInternalData internalData = getIssueInternalData(newIssue);
		internalData.createdInJira = false;
		setIssueInternalData(newIssue, internalData);

		String renrevikID = issue.f_GetValue("renrevikID");
		String renrevikProjectID = issue.f_GetValue("renrevikProjectID");
		String renrevikHost = message.f_GetValue("renrevikHost");
		String createdBy = issue.f_GetValue("createdBy");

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
		internalData = getIssueInternalData(newIssue);
		internalData.taskID = newIssue.getKey();
		setIssueInternalData(newIssue, internalData);

		perProjectInternalData.taskID = newIssue.getKey();
		setIssuePerProjectInternalData(newIssue, perProjectInternalData);

		RenrevikPerProjectInternalData persistantPerProjectInternalData = getIssuePersistantPerProjectInternalData(newIssue);
		Map<Integer, RenrevikPerProjectInternalDataNode> perProjectData1 = persistantPerProjectInternalData.getHostData(renrevikHost, true);
		RenrevikPerProjectInternalDataNode newNode1 = new RenrevikPerProjectInternalDataNode();
		newNode1.renrevikID = Integer.parseInt(renrevikID);
		perProjectData1.put(Integer.parseInt(renrevikProjectID), newNode1);
		setIssuePersistantPerProjectInternalData(newIssue, persistantPerProjectInternalData);

		setIssueValues(newIssue, needCreateParams, user, false, retErrors, null, setCustomValue);

		setDefaultIssueValues(newIssue, setCustomValue);

		markIssueChangedinRenrevik(newIssue, issue);
		issueManager.updateIssue(safeGet(user), newIssue, EventDispatchOption.ISSUE_UPDATED, false);

		issueMapped(renrevikHost, newIssue.getKey(), Integer.parseInt(renrevikProjectID), issue.f_GetValue("renrevikOriginates").equals("1") ? true : false);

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
			
			if(id.startsWith("RENREVIK-"))
			{
				bCreate = true;
				renrevikId = id.substring(8);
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

	void markIssueChangedinRenrevik(MutableIssue issue, RenrevikServiceImpl.RenrevikMessage expectedValues) throws Exception
	{
		String oldChanged = (String)issue.getCustomFieldValue(renrevikChangedFromRenrevik);
		StringBuilder changed = new StringBuilder();

		if(oldChanged == null)
			changed.append("1");
		else
		{
			String[] slit = oldChanged.split(";", 2);
			if(slit != null && slit.length > 0)
				changed.append(new Long(Long.parseLong(slit[0]) + 1).toString());
			else
				changed.append("1");
		}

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
				String UserName = userUpdates.getKey();
				if(UserName.startsWith("JIRA-"))
				{
					String remoteUserName = UserName.substring(5);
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
					retErrors.f_SetChild(UserName, errors.errors);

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
				
				RenrevikPerProjectInternalData perProjectInternalData1 = getIssuePersistantPerProjectInternalData(issue);
				Map<Integer, RenrevikPerProjectInternalDataNode> perProjectData1 = perProjectInternalData1.getHostData(renrevikHost, true);
				RenrevikPerProjectInternalDataNode newNode1 = perProjectData1.get(renrevikProjectID);
				if(newNode1 == null || !newNode1.renrevikID.equals(renrevikID))
				{
					if(newNode1 == null)
					{
						newNode1 = new RenrevikPerProjectInternalDataNode();
						perProjectData1.put(renrevikProjectID, newNode1);
					}
					
					newNode1.renrevikID = renrevikID;
					
					setIssuePersistantPerProjectInternalData(issue, perProjectInternalData1);
					bChanged = true;
				}

				issueMapped(renrevikHost, issue.getKey(), renrevikProjectID, global.f_GetValue("renrevikOriginates").equals("1") ? true : false);
				if(setIssueInternalData(issue, getIssueInternalData(issue)))
					bChanged = true;
			}
			
			if(bChanged)
			{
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
		Project projectObect = issue.getProjectObject();
		if(projectObect != null)
			message.f_SetValue("project", projectObect.getKey());
		else
			message.f_SetValue("project", "");
	}

	public String getWorkflowName(Issue issue)
	{
		return workflowManager.getWorkflow(issue).getName();
	}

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

		RenrevikServiceImpl.RenrevikMessage renrevikIDs1 = message.f_CreateChild("renrevikOldIDs");
		RenrevikPerProjectInternalData perProjectData1 = getIssuePersistantPerProjectInternalData(issue);
		for(Map.Entry<String, Map<Integer, RenrevikPerProjectInternalDataNode>> host : perProjectData1.hostData.entrySet())
		{
			RenrevikServiceImpl.RenrevikMessage renrevikHost = renrevikIDs1.f_CreateChild(host.getKey());
			Map<Integer, RenrevikPerProjectInternalDataNode> projects = host.getValue();
			for(Map.Entry<Integer, RenrevikPerProjectInternalDataNode> project : projects.entrySet())
				renrevikHost.f_SetValue(Integer.toString(project.getKey()), Integer.toString(project.getValue().renrevikID));
		}
	}
}
