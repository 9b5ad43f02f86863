// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.bc.security.login.LoginService;

/** Injected into the plugin, which calls none of its members. */
public class MemLoginService implements LoginService
{
}
