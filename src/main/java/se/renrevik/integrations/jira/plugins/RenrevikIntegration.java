package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.DefaultJqlQueryParser;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Represents a single Renrevik project that is synced with one
// or more Jira projects
public class RenrevikIntegration 
{
    // This is a key into the map of integrations
    public static class RenrevikIntegrationConfigKey implements Comparable<RenrevikIntegrationConfigKey>
    {
        /**
         * Identifies one integration by host, port, database GUID and Renrevik project ID. All four
         * must be non-null, since compareTo and equals dereference each of them.
         */
        final String m_host;
        final String m_port;
        final String m_databaseGUID;
        final String m_projectID;
        
        RenrevikIntegrationConfigKey(String _host, String _port, String _databaseGUID, String _projectID)
        {
            m_host=_host;
            m_port=_port;
            m_databaseGUID = _databaseGUID;
            m_projectID=_projectID;
        }
        
        /**
         * Orders field by field using String ordering, so ports compare as text and "10" sorts
         * before "9". All four comparisons run even when the host alone already decides.
         */
        public int compareTo(RenrevikIntegrationConfigKey o) 
        {
            int h = m_host.compareTo(o.m_host);
            int p = m_port.compareTo(o.m_port);
            int d = m_databaseGUID.compareTo(o.m_databaseGUID);
            int b = m_projectID.compareTo(o.m_projectID);
            
            // This means that host will have the highest priority and project ID the lowest
            if (h!=0)
                return h;
            else if (p!=0)
                return p;
            else if (d!=0)
                return d;
            else
                return b;
        }

        /**
         * Equal exactly when all four strings are equal, which matches compareTo returning 0.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof RenrevikIntegrationConfigKey))
                return false;
            
            RenrevikIntegrationConfigKey i = (RenrevikIntegrationConfigKey) o;
            return m_host.equals(i.m_host) && m_port.equals(i.m_port) && m_databaseGUID.equals(i.m_databaseGUID) && m_projectID.equals(i.m_projectID);
        }
    };
	    
    public static class RenrevikIntegrationConfig 
    {
        // The filter on which to get the issues to sync
        String m_filterID;
        
        // Maximum number of issues the filter can catch while still being synced
        int m_maxIssues;
        
        int m_minIssues;
        
        // Full host name of the local Renrevik installation 
        String m_FullRenrevikHost;

        // All projects that the Renrevik project is enabling
        HashSet<String> m_enabledprojects;
    };
	    
    private static Logger logger = LoggerFactory.getLogger(RenrevikIntegration.class);

    RenrevikIntegrationConfigKey m_ConfigKey;
    RenrevikIntegrationConfig m_Config = new RenrevikIntegrationConfig();
    
    private RenrevikVersionSpecificImp.User m_filterUser;
    
    // Encapsulates calls from Jira to the Renrevik integrated host and the calls from the host to Jira.
    private RenrevikSender m_renrevikSender;    
    
    // Query of the filter, used to determine if a modified or a new issue should be synced over to the renrevik host,
    // split into the condition and the ordering part.
    private String m_queryString;
    private String m_queryStringOrder;
    private String m_FilterName = "Unknown";

    private RenrevikFunctionImpl functionImpl;
    
    private HashSet<String> m_FilterIssues;
    private HashSet<String> m_UnsyncedFilterIssues;

    RenrevikIntegrationConfig getConfig()
    {
        return m_Config;
    }
    
    public String getFilterName()
    {
        return m_FilterName;
    }
    
    /**
     * Enabled projects are copied into a set, so duplicate project keys collapse. The filter ID is
     * set to an empty string first and then replaced by setFilterID, which also creates both
     * tracked-issue sets.
     */
    public RenrevikIntegration(RenrevikFunctionImpl functionImpl, RenrevikIntegrationConfigKey _key, String fullRenrevikHost, String[] projects, String filterID, RenrevikVersionSpecificImp.User filterUser, int maxIssues, int minIssues)
    {
        m_ConfigKey=_key;
        this.functionImpl = functionImpl;
        m_renrevikSender = new RenrevikSender(m_ConfigKey.m_databaseGUID, m_ConfigKey.m_projectID, functionImpl);
        m_Config.m_enabledprojects=new HashSet<String>();
        for (String project : projects)
            m_Config.m_enabledprojects.add(project);
        m_Config.m_filterID="";
        m_Config.m_maxIssues = maxIssues;
        m_Config.m_minIssues = minIssues;
        m_queryString = null;
        m_queryStringOrder = null;
        m_Config.m_FullRenrevikHost = fullRenrevikHost;
        m_FilterIssues=null;
        m_UnsyncedFilterIssues=null;
        setFilterID(filterID, filterUser);
    }
    
    static <T> T safeGet(RenrevikVersionSpecificImp.Wrapped<T> wrapped)
    {
        return RenrevikVersionSpecificImp.Wrapped.getPrivate(wrapped);
    }
           
    public String getHost()
    {
        return m_ConfigKey.m_host;
    }

    public String getFullRenrevikHost()
    {
        return m_Config.m_FullRenrevikHost;
    }

    public String getPort()
    {
        return m_ConfigKey.m_port;
    }

    public String getFilterID()
    {
        return m_Config.m_filterID;
    }

    /**
     * Only the constructor calls this. If filterID is not a number, the exception is swallowed and
     * m_queryString stays null. A filter not found for the filter user has the same effect. Either
     * way, every later non-delete event reports that the filter or filter user is not set.
     */
    private void setFilterID(String filterID, RenrevikVersionSpecificImp.User user)
    {
        m_Config.m_filterID = filterID;
        m_filterUser = user;
        SearchRequest searchRequest = null;
        try {
            searchRequest = functionImpl.searchRequestManager.getSearchRequestById(functionImpl.versionSpecific.getApplicationUser(m_filterUser), Long.parseLong(filterID));
            if (searchRequest!=null)
            {                
                m_queryString = searchRequest.getQuery().getQueryString();
                m_FilterName=searchRequest.getName();
                if (m_FilterName==null)
                    m_FilterName="Unknown";

                // Get and remove the sorting, since this is not allowed when doing single issue search
                m_queryStringOrder = null;
                // Case-insensitive split on "order by". The query is split only when there are
                // exactly two parts: "project = A ORDER BY created" gives "project = A " and "
                // created". With no match, or with the phrase appearing twice, the whole string
                // stays the condition.
                String[] splitStrings=m_queryString.split("(?i:order by)");
                if (splitStrings.length==2)
                {
                    m_queryString=splitStrings[0];
                    m_queryStringOrder=splitStrings[1];
                }
            }
            else
            {
                m_queryString = null;
                m_queryStringOrder = null;
            }            
                
        } catch (NumberFormatException e) {
        }
        // Created even when the filter could not be loaded, so after construction these sets are
        // never null.
        m_FilterIssues=new HashSet<String>();
        m_UnsyncedFilterIssues=new HashSet<String>();
    }
	      
    public boolean issueInEnabledProjects(Issue issue) 
    {
        Project project = issue.getProjectObject();
        return m_Config.m_enabledprojects.contains(project.getKey());
    }
    
    /**
     * The caller must hold the m_FilterIssues lock and have just added or removed one key. Returns
     * true when the event should be dropped. That happens when the set just fell back to the limit
     * and a full update was sent instead, or when newKey is parked as unsynced.
     */
    boolean checkIssueLimits(int preSize, RenrevikServiceImpl.RenrevikMessage notifications, String oldKey, String newKey)
    {
        int postSize = m_FilterIssues.size();
        // With max 100, going from 100 to 101 sends the error once and parks the new key. Further
        // additions above 100 are parked silently. Going from 101 back to 100 triggers a full
        // update.
        if (postSize>preSize)
        {
            if (postSize>m_Config.m_maxIssues && preSize<=m_Config.m_maxIssues)
            {
                // The max number of issues has just been exceeded
                String errorMessage = "The number of issues in the filter exceeds the max number of issues ("+m_Config.m_maxIssues+") set in the Renrevik integration";
                logger.warn(errorMessage);
                m_renrevikSender.sendError(notifications, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NumberOfIssuesExceedsMax", (long) m_Config.m_maxIssues);
            }
            if (postSize>m_Config.m_maxIssues)
                m_UnsyncedFilterIssues.add(newKey);
        }
        else if (postSize<preSize)
        {
            // A removed key stops counting as unsynced whichever side of the limit the set is on.
            m_UnsyncedFilterIssues.remove(oldKey);
            // If we went back below the limit, update all tasks
            if (postSize<=m_Config.m_maxIssues && preSize>m_Config.m_maxIssues)
            {
                m_renrevikSender.fullUpdate(notifications, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/FilterBackUnderLimit");
                return true; // Stop processing, no need for the event now.
            }
        }
        return m_UnsyncedFilterIssues.contains(newKey);
    }

    public void sendEvent(RenrevikServiceImpl.RenrevikConnection.LocalIssueEvent localEvent, Issue issue, RenrevikServiceImpl.RenrevikMessage notifications, boolean localChanges) throws Throwable
    {
        IssueEvent event = localEvent.issueEvent;
        String oldIssueKey = m_renrevikSender.getIssueKeyFromEvent(event, issue);
        String newIssueKey = issue.getKey();        
        // The rename is applied before anything below reads per-issue internal data.
        if (!oldIssueKey.equals(newIssueKey))
        {
            // Reflect the change in the internal data as well.
            functionImpl.renameIssueInternalData(issue, oldIssueKey, newIssueKey);
        }

        // Deletion is a very special event, since we don't have any issue after this, check here if the issue has been deleted
        if (event.getEventTypeId().equals(EventType.ISSUE_DELETED_ID)) {
            // Synced task has been deleted
            m_renrevikSender.onIssueEvent(oldIssueKey, localEvent, issue, notifications, localChanges);
            
            if (m_FilterIssues != null) {
                synchronized (m_FilterIssues)
                {
                    // Update filter issues
                    int preSize = m_FilterIssues.size();
                    m_FilterIssues.remove(oldIssueKey);
                    // The drop flag is ignored because the method returns right after this anyway.
                    checkIssueLimits(preSize, notifications, oldIssueKey, newIssueKey);
                }
            }
            return;
        }
        
        // Null when the filter ID was not numeric or the filter was not found for the filter user.
        if (m_queryString==null)
        {
            String errorMessage = "Filter or filter user not set";
            logger.warn(errorMessage);
            m_renrevikSender.sendError(notifications, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/FilterOrFilterUserNotSet");
            return;
        }

        try
        {
            // We need to check the filter here so that we can track if we want to sync something upp due to assignee change or change
            // the assignee due to filter change
            boolean foundIssue = isIssueInFilter(issue);
            
            if (m_FilterIssues!=null)
            {
    	        synchronized (m_FilterIssues)
    	        {
                    // Update filter issues
                    int preSize = m_FilterIssues.size();
                    // On a rename inside the filter, the old key is swapped for the new one, also
                    // when parked. The set size stays the same, so no limit crossing is seen.
                    if (foundIssue)
                    {
                        if (!oldIssueKey.equals(newIssueKey))
                        {
                            m_FilterIssues.remove(oldIssueKey);
                            if (m_UnsyncedFilterIssues.remove(oldIssueKey))
                                m_UnsyncedFilterIssues.add(newIssueKey);
                        }
                        m_FilterIssues.add(newIssueKey);
                    }
                    else
                        m_FilterIssues.remove(oldIssueKey);

                    // Decided under the same lock as the set update, so the size change and the
                    // limit check stay consistent.
                    if (checkIssueLimits(preSize, notifications, oldIssueKey, newIssueKey))
                        return;
    	        }
            }

            RenrevikFunctionImpl.RenrevikPerProjectInternalDataNode node = getRenrevikProjectData(issue);            
            
            // An issue already synced to this Renrevik project is still sent after leaving the
            // filter, with inFilter false.
            boolean isSynced = (node != null);
            // inFilter also requires the issue's own project to be enabled, on top of the project
            // clause in the query.
            boolean inFilter = foundIssue && issueInEnabledProjects(issue);
            boolean sendIssue = inFilter || isSynced;
            
            Long eventTypeId = event.getEventTypeId(); 
            if (sendIssue)				
            {
                m_renrevikSender.issueCreated(oldIssueKey, event, issue, inFilter, notifications, localChanges, eventTypeId.equals(EventType.ISSUE_CREATED_ID));
            }
            
            // Created events go only through issueCreated. Every other event also goes through
            // onIssueEvent, whether or not it was sent above.
            if ( !eventTypeId.equals(EventType.ISSUE_CREATED_ID))
            {
            	// Synced task has changed field
            	// Possibly filter re-appeared (or assignee)
            	m_renrevikSender.onIssueEvent(oldIssueKey, localEvent, issue, notifications, localChanges);
            }
        }
        catch (SearchException e)
        {
            // Only search failures are caught here. Other exceptions propagate to the caller.
            logger.error("Error when searching for issue "+issue.getKey(), e);
        }
        
    }
 
    /**
     * Returns the node for this integration's Renrevik project on this host, or null when the issue
     * is not synced there. The project ID must parse as an int, otherwise parseInt throws
     * NumberFormatException.
     */
    private RenrevikFunctionImpl.RenrevikPerProjectInternalDataNode getRenrevikProjectData(Issue issue) 
    {
        RenrevikFunctionImpl.RenrevikPerProjectInternalData hostinternalData = functionImpl.getIssuePerProjectInternalData(issue);
        Map<Integer, RenrevikFunctionImpl.RenrevikPerProjectInternalDataNode> hostData = hostinternalData.getHostData(m_Config.m_FullRenrevikHost, false);
        if (hostData != null) {
    		Integer projectID = Integer.parseInt(m_ConfigKey.m_projectID); 
    		return hostData.get(projectID);
        }
        return null;
    }
    
    // Returns the number of tracked filter issues, or 0 if the filter issues are not set up.
    public long getFilterCount() throws SearchException, JqlParseException
    {
    	if (m_FilterIssues != null) {            
    		synchronized (m_FilterIssues)
    		{
    			return m_FilterIssues.size();
    		}
    	}
    	return 0;
    }
    
    private boolean isIssueInFilter(Issue issue) throws Exception 
    {
        SearchProvider sp = functionImpl.searchProvider;
        Query q = getSingleIssueFilter(issue);
        // Runs as the filter user, so the result matches what that user's filter shows.
        SearchResults sr = sp.search(q, safeGet(m_filterUser), PagerFilter.getUnlimitedFilter());
        List<Issue> issues = sr.getIssues();
        // The query is pinned to one key, so a matching key confirms membership.
        for (Issue is : issues)
            if (is.getKey().equals(issue.getKey()))
                return true;
        return false;
    }
    
    public Collection<Issue> getIssuesInFilter() throws Exception, SearchException, JqlParseException 
    {
        if (m_queryString==null)
            throw new Exception("Filter or filter user not set");
        Query q = getIssueFilter();
        SearchProvider sp = functionImpl.searchProvider;
        SearchResults sr = sp.search(q, safeGet(m_filterUser), PagerFilter.getUnlimitedFilter());        
        
        // Also update the issue filter as this is used locally
        if (m_FilterIssues!=null)
        {
            // Rebuilt from scratch, adding one key at a time so checkIssueLimits sees each step,
            // and keys past the maximum are parked as unsynced. Notifications are null here, so
            // crossing the limit during a rebuild passes null to sendError.
            synchronized(m_FilterIssues)
            {                
                m_FilterIssues.clear();
                m_UnsyncedFilterIssues.clear();
                
                // Mark the current number of issues as updated, this is used
                // to determine if a modified issue enter or leave the filter
                for (Issue issue : sr.getIssues())
                {
                    int preSize = m_FilterIssues.size();
        	        String issueKey = issue.getKey();
                    m_FilterIssues.add(issueKey);
                    checkIssueLimits(preSize, null, issueKey, issueKey);
                }
            }
        }
        // Returns every matching issue, including those over the limit.
        return sr.getIssues();
    }

    // A version of the filter for single issue search
    private Query getSingleIssueFilter(Issue issue) throws JqlParseException
    {
        // Projects {A} and the condition "status = Open " give key = ABC-1 && (project in ("A") &&
        // (status = Open )). With no projects and an empty condition, only "key = ABC-1" remains.
        // Project order follows HashSet iteration and is not fixed.
        StringBuilder projectListBuilder=new StringBuilder();
        for (String project : m_Config.m_enabledprojects)
        {
            if (projectListBuilder.length()>0)
                projectListBuilder.append(", ");
            
            // Quote the project key and escape backslashes and quotes
            projectListBuilder.append("\"");
            // Backslashes are escaped before quotes; the other way round would double the
            // backslash added in front of each quote.
            projectListBuilder.append(project.replace("\\", "\\\\").replace("\"", "\\\""));
            projectListBuilder.append("\"");
        }
        String projectList=projectListBuilder.toString();
        String originalQuery=m_queryString;
        
        StringBuilder newQuery=new StringBuilder();
        newQuery.append("key = ");
        // The issue key is inserted unquoted.
        newQuery.append(issue.getKey());      

        if (!projectList.isEmpty() || !originalQuery.isEmpty())
        {
            newQuery.append(" && (");
            if (!projectList.isEmpty())
            {
                newQuery.append("project in (");
                newQuery.append(projectList);
                newQuery.append(")");
            }
            if (!originalQuery.isEmpty())
            {
                // If we have a project list we need to do it as a sub query since we cant 
                // rely on left to right evaluation of the query
                if (!projectList.isEmpty())
                    newQuery.append(" && (");

                newQuery.append(originalQuery);

                if (!projectList.isEmpty())
                    newQuery.append(")");
            }
            newQuery.append(")");
        }
        
            
        JqlQueryParser jql = new DefaultJqlQueryParser();
        return jql.parseQuery(newQuery.toString());
    }
    
    /**
     * Same shape as the single-issue query but without the key clause, and with the saved ordering
     * appended back. For example, {A}, "status = Open " and " created" give project in ("A") &&
     * (status = Open ) ORDER BY  created.
     */
    public Query getIssueFilter() throws JqlParseException
    {
        StringBuilder projectListBuilder=new StringBuilder();
        for (String project : m_Config.m_enabledprojects)
        {
            if (projectListBuilder.length()>0)
                projectListBuilder.append(", ");
            
            // Quote the project key and escape backslashes and quotes
            projectListBuilder.append("\"");
            projectListBuilder.append(project.replace("\\", "\\\\").replace("\"", "\\\""));
            projectListBuilder.append("\"");
        }
        String projectList=projectListBuilder.toString();
        String originalQuery=m_queryString;
        
        StringBuilder newQuery=new StringBuilder();

        if (!projectList.isEmpty() || !originalQuery.isEmpty())
        {
            if (!projectList.isEmpty())
            {
                newQuery.append("project in (");
                newQuery.append(projectList);
                newQuery.append(")");
            }
            if (!originalQuery.isEmpty())
            {
                // If we have a project list we need to do it as a sub query since we cant 
                // rely on left to right evaluation of the query
                if (!projectList.isEmpty())
                    newQuery.append(" && (");

                newQuery.append(originalQuery);

                if (!projectList.isEmpty())
                    newQuery.append(")");
            }
        }
        
        
            
        JqlQueryParser jql = new DefaultJqlQueryParser();
        String finalQuery;
        // With no projects and an empty condition, the query is only the ordering, or empty.
        if (m_queryStringOrder!=null)
        	finalQuery=newQuery.toString() + " ORDER BY " + m_queryStringOrder;
        else
        	finalQuery=newQuery.toString();
        
        return jql.parseQuery(finalQuery);
    }
    
    public String getDatabaseGUID()
    {
        return m_ConfigKey.m_databaseGUID;
    }

    public String getProjectID()
    {
        return m_ConfigKey.m_projectID;
    }

    public int getMaxIssues()
    {
        return m_Config.m_maxIssues;
    }

    public int getMinIssues()
    {
        return m_Config.m_minIssues;
    }

}
