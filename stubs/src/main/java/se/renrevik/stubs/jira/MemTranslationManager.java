// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.web.action.admin.translation.TranslationManager;

/** Injected into the plugin, which calls none of its members. */
public class MemTranslationManager implements TranslationManager
{
}
