// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

/**
 * Loads the seed (stubs/src/main/resources/jira-seed.txt) into the registered components through their admin
 * methods. One record a line, fields separated by '|', the last field taking the rest of the line; missing trailing
 * fields are empty; blank lines and lines starting with '#' are skipped. Records (in an order where what a record
 * names already exists):
 * <pre>
 * property|key|value                                  application property (jira.baseurl, jira.version)
 * text|key|MessageFormat pattern                      i18n text
 * group|name
 * user|name|password|full name|email|group;group...
 * issuetype|id|name|description|subtask (true/false)
 * priority|id|name|description|default (the word, or empty)
 * resolution|id|name|description
 * status|id|name|description
 * workflow|name|description
 * step|workflow|step id|step name|status id
 * action|workflow|from step id|action id|name|to step id
 * workflowscheme|id|name
 * workflowmap|scheme id|issue type id (0 = default)|workflow
 * permissionscheme|id|name
 * permission|scheme id|permission id|group or user|group or user name
 * project|id|key|name|lead|workflow scheme id|permission scheme id|url|description
 * component|project key|name|lead|description
 * version|project key|name|release date (yyyy-MM-dd or empty)|description
 * filter|id|name|owner|JQL
 * </pre>
 */
public class Seed
{
	private static final Map<String, Integer> FIELDS = new HashMap<String, Integer>();
	static
	{
		for (String s : "property 3,text 3,group 2,user 6,issuetype 5,priority 5,resolution 4,status 4,workflow 3,step 5,action 6,workflowscheme 3,workflowmap 4,permissionscheme 3,permission 5,project 9,component 5,version 5,filter 5".split(","))
			FIELDS.put(s.split(" ")[0], Integer.valueOf(s.split(" ")[1]));
	}

	public static void load(Reader reader) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		int lineNo = 0;
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			lineNo++;
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			try
			{
				String type = line.substring(0, Math.max(0, line.indexOf('|'))).trim();
				Integer n = FIELDS.get(type);
				if (n == null)
					throw new IllegalArgumentException("unknown record type");
				String[] f = Arrays.copyOf(line.split("\\|", n), n);
				for (int i = 0; i < n; i++)
					f[i] = f[i] == null ? "" : f[i].trim();
				record(f);
			}
			catch (RuntimeException e)
			{
				throw new IllegalArgumentException("Seed line " + lineNo + " (" + line + "): " + e.getMessage(), e);
			}
		}
	}

	private static <T> T c(Class<T> type)
	{
		return ComponentAccessor.getComponent(type);
	}

	private static Long id(String s)
	{
		return s.isEmpty() ? null : Long.valueOf(s);
	}

	private static String text(String s)
	{
		return s.isEmpty() ? null : s;
	}

	private static void record(String[] f)
	{
		switch (f[0])
		{
			case "property": c(MemApplicationProperties.class).setString(f[1], f[2]); break;
			case "text": c(MemJiraAuthenticationContext.class).addText(f[1], f[2]); break;
			case "group": c(MemCrowdService.class).addGroup(f[1]); break;
			case "user":
				c(MemCrowdService.class).addUser(f[1], f[2], f[3], text(f[4]));
				for (String group : f[5].split(";"))
					if (!group.trim().isEmpty())
						c(MemCrowdService.class).addMembership(f[1], group.trim());
				break;
			case "issuetype": c(MemConstantsManager.class).addIssueType(f[1], f[2], text(f[3]), Boolean.parseBoolean(f[4])); break;
			case "priority": c(MemConstantsManager.class).addPriority(f[1], f[2], text(f[3]), f[4].equals("default")); break;
			case "resolution": c(MemConstantsManager.class).addResolution(f[1], f[2], text(f[3])); break;
			case "status": c(MemConstantsManager.class).addStatus(f[1], f[2], text(f[3])); break;
			case "workflow": c(MemWorkflowManager.class).addWorkflow(f[1], text(f[2])); break;
			case "step": workflow(f[1]).addStep(Integer.parseInt(f[2]), f[3], f[4]); break;
			case "action": workflow(f[1]).addAction(Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], Integer.parseInt(f[5])); break;
			case "workflowscheme": c(MemWorkflowSchemeManager.class).addScheme(id(f[1]), f[2]); break;
			case "workflowmap": c(MemWorkflowSchemeManager.class).addEntity(id(f[1]), f[2], f[3]); break;
			case "permissionscheme": c(MemPermissionSchemeManager.class).addScheme(id(f[1]), f[2]); break;
			case "permission": c(MemPermissionSchemeManager.class).addGrant(id(f[1]), Integer.parseInt(f[2]), f[3], f[4]); break;
			case "project": c(MemProjectManager.class).addProject(id(f[1]), f[2], f[3], text(f[4]), text(f[8]), text(f[7]), id(f[5]), id(f[6])); break;
			case "component": c(MemProjectComponentManager.class).create(f[2], text(f[4]), text(f[3]), 0, project(f[1]).getId()); break;
			case "version": c(MemVersionManager.class).createVersion(f[2], f[3].isEmpty() ? null : Timestamp.valueOf(f[3] + " 00:00:00"), text(f[4]), project(f[1]).getId(), null); break;
			case "filter": c(MemSearchRequestManager.class).addFilter(id(f[1]), f[2], f[3], f[4]); break;
			default: throw new IllegalArgumentException("unknown record type");
		}
	}

	private static JiraWorkflowImpl workflow(String name)
	{
		JiraWorkflowImpl workflow = c(MemWorkflowManager.class).getWorkflow(name);
		if (workflow == null)
			throw new IllegalArgumentException("no workflow " + name);
		return workflow;
	}

	private static Project project(String key)
	{
		Project project = c(ProjectManager.class).getProjectObjByKey(key);
		if (project == null)
			throw new IllegalArgumentException("no project " + key);
		return project;
	}
}
