// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.security.roles.ProjectRoleManager;

/** Injected into the plugin (and its worklog manager), which calls none of its members; there are no project roles. */
public class MemProjectRoleManager implements ProjectRoleManager
{
}
