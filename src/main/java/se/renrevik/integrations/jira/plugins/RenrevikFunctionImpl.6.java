package se.renrevik.integrations.jira.plugins;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.rpc.exception.RemoteException;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.pyxis.greenhopper.GreenHopper;
import com.pyxis.greenhopper.jira.boards.context.BoardContext;
import com.pyxis.greenhopper.jira.boards.context.DefaultBoardContext;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;
import com.pyxis.greenhopper.jira.configurations.VersionAssociations;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.ofbiz.core.entity.GenericValue;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;

/*
 * Jira-facing operations for Renrevik: listing filters, issue types, workflows,
 * resolutions, versions, components and available actions, plus workflow
 * transition checks.
 */
public class RenrevikFunctionImpl
{	
	public RenrevikVersionSpecificImp				versionSpecific;
	public IssueManager								issueManager;
	public ProjectManager							projectManager;
	public ProjectComponentManager					projectComponentManager;
	public ConstantsManager				 			constantsManager;
	public IssueTypeSchemeManager					issueTypeSchemeManager;
	public WorkflowManager							workflowManager;
	public VersionManager							versionManager;
	public CommentManager							commentManager;
	public SubTaskManager							subTaskManager;
	public GreenHopper 								greenHopper;
	
	public SearchRequestManager 					searchRequestManager;
	
	private List<GenericValue>						issueTypes;
	private RenrevikServiceImpl.RenrevikConnection	connection;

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
	
	public RenrevikMessage getFilters(RenrevikMessage message) throws Exception
	{
		//Load the filters
		RenrevikVersionSpecificImp.User user = getIntegrationUser();
        RenrevikMessage ret = new RenrevikMessage("response;getFilters");
        RenrevikMessage retVector = ret.f_CreateChild("return");
        
        String name = message.f_GetValue("search");
        // f_GetValue must not return null here, since isEmpty would throw; an empty search is
        // passed on as null.
        if(name.isEmpty())
        {
        	name = null;
        }
        

    	SharedEntitySearchParameters parameters = buildSearchParameters(name);
    	
    	SharedEntitySearchResult<SearchRequest> results = searchRequestManager.search(parameters, versionSpecific.getApplicationUser(user), 0, 99);
    	RenrevikVersionSpecificImp.SearchRequestConsumer consumer = versionSpecific.new SearchRequestConsumer(retVector);
    	results.foreach(consumer);
    	// Page 0 was read above; further pages of up to 99 results are read from page 1 on while
    	// the last result reports more.
    	int iPage = 1;
    	while(results.hasMoreResults())
    	{
    		results = searchRequestManager.search(parameters, versionSpecific.getApplicationUser(user), iPage, 99);
    		results.foreach(consumer);
    		++iPage;
    	}
    	    	
        return ret;
	}
	
	public RenrevikMessage getIssueTypes(RenrevikMessage message) throws Exception
	{
        RenrevikMessage ret = new RenrevikMessage("response;getIssueTypes");
        RenrevikMessage retVector = ret.f_CreateChild("return");
        
        Project project = projectManager.getProjectObjByKey(message.f_GetValue("projectKey"));
        int iIssueType = 0;
        // An unknown project key yields an empty list with numEntries "0".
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
        
       
        // Written after the loop so it equals the number of children, which are keyed "0" to
        // numEntries-1.
        retVector.f_SetValue("numEntries", Integer.toString(iIssueType));
        
        return ret;
	}
	
	/**
	 * Joins with ';', so ["A","B"] gives "A;B" and an empty collection gives "". The separator is
	 * added only once the builder is non-empty, so leading empty strings add none: ["","B"] gives
	 * "B". The collection must not be null.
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
	 * Per-scheme values written by getWorkflows; m_Projects and m_IssueTypes are sent through
	 * collectionToString and so must not be null.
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
	    				Map.Entry<Long, WorkflowSchemeInfo> schemeIter2 = schemeIter.next();
	    				
	    				RenrevikMessage outScheme = outSchemes.f_CreateChild(schemeIter2.getKey().toString());
	    				{
	    					WorkflowSchemeInfo info = schemeIter2.getValue();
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
	            	// getTime() is milliseconds since the epoch, so this sends microseconds: 1,500
	            	// ms becomes "1500000".
	            	if(updated != null) outWorkflow.f_SetValue("updated", Long.toString(updated.getTime() * 1000));
	            	

	        		Collection<ActionDescriptor> allActions = workflow.getAllActions();
	        		
	        		RenrevikMessage outAllActions = outWorkflow.f_CreateChild("allActions");
	            	
	                int iAllAction = 0;
	                for(Iterator<ActionDescriptor> actionIter = allActions.iterator(); actionIter.hasNext(); )
	                {
	                	ActionDescriptor action = actionIter.next();
	                	
	                	RenrevikMessage outAction = outAllActions.f_CreateChild(Integer.toString(iAllAction));
	                	{
	                		outAction.m_Value = action.getName();
	                	}
	                	
	                	iAllAction++;
	                }
	                
	                // allActions is a numbered list with a count, while linkedStatuses below is
	                // keyed by status ID and has no count.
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
	
	public RenrevikMessage getResolutions(RenrevikMessage message)
	{
        RenrevikMessage ret = new RenrevikMessage("response;getResolutions");
        RenrevikMessage retVector = ret.f_CreateChild("return");
            
        Collection<Resolution> resolutions = constantsManager.getResolutionObjects();
        for(Resolution resolution : resolutions)
        {
        	// Resolutions are keyed by their ID, with no count entry.
        	RenrevikMessage outResolution = retVector.f_CreateChild(resolution.getId());
        	outResolution.f_SetValue("name", resolution.getName());
        }

        return ret;
	}
	
	// Versions archived with a Renrevik release/sprint tag in the description do not count as archived
	public  boolean isVersionArchived(Version version)
	{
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
	 * True only for versions Jira has archived whose description carries a release or sprint tag.
	 * For archived versions it is the exact opposite of isVersionArchived, and unarchived versions
	 * always give false.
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
	 * The project key must exist; an unknown key leaves project null and the next line throws.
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
        	// "archived" follows the tag-aware rule while "archivedReal" is Jira's own flag, so a
        	// tagged archived version is sent with "0" and "1".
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
				// A release tag wins over a sprint tag when a description has both.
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
	
	public RenrevikMessage getComponents(RenrevikMessage message) throws Exception
	{
		// An unknown project key throws NullPointerException here instead of giving an empty list.
		long projectId = projectManager.getProjectObjByKey(message.f_GetValue("projectKey")).getId();
		Collection<ProjectComponent> components = projectComponentManager.findAllForProject(projectId);
		
        RenrevikMessage ret = new RenrevikMessage("response;getComponents");
        RenrevikMessage retMap = ret.f_CreateChild("return");

        for(Iterator<ProjectComponent> iter = components.iterator(); iter.hasNext(); )
        {
        	ProjectComponent component = iter.next();
        	// Entries map component ID to name, with no count entry.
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
                // numEntries is written only when at least one action exists; a null or empty map,
                // or an exception, leaves "return" with no children and no count.
                retVector.f_SetValue("numEntries", Integer.toString(iAction));
	        }
        }
        catch(Exception e)
        {
        	
        }
        return ret;
	}	

	/**
	 * remainingIDs lists the comment IDs to keep, separated by ';', and every other comment on the
	 * issue is deleted. "10;12" keeps comments 10 and 12, an empty string deletes them all, and a
	 * repeated ID counts once.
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
		
		// All IDs are parsed before any comment is touched, so a malformed entry such as "10;x" or
		// "10;;12" throws NumberFormatException and nothing is deleted.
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
    
    private WorkflowTransitionUtil getWorkflowTransitionUtil(MutableIssue issue, String actionIdString) throws RemoteException
    {
        try
        {
            int actionId = Integer.parseInt(actionIdString);
    		WorkflowTransitionUtil workflowTransitionUtil = (WorkflowTransitionUtil)JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);
    		workflowTransitionUtil.setIssue(issue);
    		workflowTransitionUtil.setAction(actionId);
            // The return value is ignored; the call is made here so that an
            // IllegalArgumentException raised while resolving the action comes out as the
            // RemoteException below.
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
	 * Tries each workflow action whose target step is linked to toStatus and validates its screen
	 * fields. Returns null as soon as one action validates without errors; otherwise returns the
	 * merged errors of all failing candidates. Actions without a screen are never validated, so
	 * when no candidate has one the result is null as well.
	 */
	public ErrorCollection tryWorkflowAction(MutableIssue issue, Status oldStatus, Status toStatus) throws Exception
    {
    	JiraWorkflow workflow = workflowManager.getWorkflow(issue);
        Collection<ActionDescriptor> actions = workflow.getAllActions();
        
        ErrorCollection retCollection = null;
        for(ActionDescriptor action : actions)
        {
        	WorkflowTransitionUtil workflowTransitionUtil = getWorkflowTransitionUtil(issue, toStatus.getId());
        	boolean bValid = false; 

        	Collection<StepDescriptor> steps = workflow.getStepsForTransition(action);
            for(final StepDescriptor step : steps)
            {
                Status stepStatus = workflow.getLinkedStatusObject(step);
                // One matching target step is enough to make the action a candidate.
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
	            
            	for (final Iterator iterator = workflowTransitionUtil.getFieldScreenRenderer().getFieldScreenRenderTabs().iterator(); iterator.hasNext();)
                {
                    FieldScreenRenderTab fieldScreenRenderTab = (FieldScreenRenderTab) iterator.next();
                    for (final Iterator iterator1 = fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing().iterator(); iterator1.hasNext();)
                    {
                        FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = (FieldScreenRenderLayoutItem) iterator1.next();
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
                ErrorCollection errors = workflowTransitionUtil.validate();
                if(errors != null && errors.hasAnyErrors())
                {
                	if(retCollection == null)
                	{
                		// The first error collection is kept and later ones are added into it, so
                		// this object itself is modified.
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
     * Null when no connection is set.
     */
    RenrevikVersionSpecificImp.User getIntegrationUser()
    {
        if(connection != null)
        {
            return connection.user;
        }
        
        return null;
    }

}
