package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;

public class RenrevikFunctionImpl
{
	public RenrevikVersionSpecificImp versionSpecific;
	public IssueManager issueManager;

	private Map<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> m_integrations;

	/**
	 * Holds the Renrevik ID mapped to one Jira issue for one project on one host.
	 */
	public static class RenrevikPerProjectInternalDataNode
	{
		Integer renrevikID;
	}
	
	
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
	
	public void setDeletedCommentInfo(RenrevikMessage message, String currentIds)
	{
		message.f_SetValue("currentids", currentIds);
		message.f_SetValue("eventtype", "delete");
	}

	
	public RenrevikMessage removeIssueMapping(RenrevikMessage message) throws Exception
	{
		RenrevikMessage ret = new RenrevikMessage("response;removeIssueMapping");
		String fullHost = message.f_GetValue("fullHost");
		String projectID = message.f_GetValue("projectID");
		String jiraID = message.f_GetValue("taskID");
		MutableIssue issue = issueManager.getIssueObject(jiraID);
		// "0" is returned only when the issue cannot be found. A missing mapping still returns
		// "1".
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
				// Drops the host entry once its last project goes, so no empty host maps are
				// stored.
				if (hostData.isEmpty())
					internalData.hostData.remove(fullHost);
				// Only the non-persistent per-project data is changed here. The persistent copy
				// written by addIssueMapping stays.
				setIssuePerProjectInternalData(issue, internalData);
				bUpdated = true;
			}
		}
		// The issue is only saved, and an update event only fired, when a mapping was actually
		// removed.
		if (bUpdated)
			issueManager.updateIssue(null, issue, EventDispatchOption.ISSUE_UPDATED, false);
		ret.f_SetValue("return", "1");
		return ret;		
	}
	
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
		// A second mapping for the same host and project replaces the first. Non-numeric IDs make
		// parseInt throw before anything is stored.
		Map<Integer, RenrevikPerProjectInternalDataNode> hostData = internalData.getHostData(fullHost, true);
		RenrevikPerProjectInternalDataNode node = new RenrevikPerProjectInternalDataNode();
		node.renrevikID = Integer.parseInt(renrevikID);
		hostData.put(Integer.parseInt(projectID), node);
		if (setIssuePerProjectInternalData(issue, internalData))
			bUpdated = true;

		// The same mapping is also written to the persistent per-project data. removeIssueMapping
		// leaves that copy alone.
		RenrevikPerProjectInternalData internalData1 = getIssuePersistantPerProjectInternalData(issue);
		Map<Integer, RenrevikPerProjectInternalDataNode> hostData1 = internalData1.getHostData(fullHost, true);
		RenrevikPerProjectInternalDataNode node1 = new RenrevikPerProjectInternalDataNode();
		node1.renrevikID = Integer.parseInt(renrevikID);
		hostData1.put(Integer.parseInt(projectID), node1);
		if (setIssuePersistantPerProjectInternalData(issue, internalData1))
			bUpdated = true;

		// One save covers both stores, and only if either one reported a change.
		if (bUpdated)
			issueManager.updateIssue(null, issue, EventDispatchOption.ISSUE_UPDATED, false);

		// Called even when neither store changed, so a repeated add still notifies.
		issueMapped(fullHost, jiraID, Integer.parseInt(projectID), renrevikOriginates.equals("1"));
		
		ret.f_SetValue("return", "1");
		return ret;		
	}

	public RenrevikMessage getProjectsNoSchemes(RenrevikMessage message) throws Exception
	{
		RenrevikVersionSpecificImp.User user = getIntegrationUser();

		RenrevikMessage ret = new RenrevikMessage("response;getProjectsNoSchemes");
		Collection<Project> projects = versionSpecific.getBrowsableProjectsForUser(user);
		RenrevikMessage result = ret.f_CreateChild("return");
		Integer nProjects = 0;
		
		for (Project project : projects)
		{
			// Children are keyed by their index from "0", matching numEntries below.
			RenrevikMessage projectMessage = result.f_CreateChild(nProjects.toString());
			nProjects++;

			projectMessage.f_SetValue("description", project.getDescription());
			projectMessage.f_SetValue("id", Long.toString(project.getId()));
			projectMessage.f_SetValue("key", project.getKey());
			projectMessage.f_SetValue("lead", project.getLeadUserName());
			projectMessage.f_SetValue("name", project.getName());
			projectMessage.f_SetValue("projectUrl", project.getUrl());
			// url and projectUrl carry the same value.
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
	
		// A minimum of -1 or lower turns this check off; 0 can never fail because a size is never
		// negative.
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
			// Once the cap is used up the rest are skipped but still looped over. A negative cap
			// never reaches 0, so it means no limit. Example: cap 2 and 5 issues gives 2 entries,
			// and the other 3 are left out of generatedIssues.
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
		// Entries are numbered "0" to numEntries-1 across both loops, so the index is shared.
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
		int Size = Integer.parseInt(jiraIDs.f_GetValue("numEntries"));
		for (int i = 0; i < Size; i++)
		{
			String key = Integer.toString(i);
			renrevikIssues.put(jiraIDs.f_GetValue(key), renrevikIDs.f_GetValue(key));
		}
		return renrevikIssues;
	}
	
	private RenrevikIntegration findIntegration(String fullHost, String projectID)
	{
		RenrevikIntegration integration = null;
		for (Map.Entry<RenrevikIntegration.RenrevikIntegrationConfigKey, RenrevikIntegration> igr : m_integrations.entrySet())
		{
			// The first integration matching both project and host is used. Null means none is
			// configured.
			if (igr.getValue().getProjectID().equals(projectID) && igr.getValue().getFullRenrevikHost().equals(fullHost))
			{
				integration = igr.getValue();
				break;
			}
		}
		return integration;
	}

}
