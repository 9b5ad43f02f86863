// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueConstantFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import org.ofbiz.core.entity.GenericValue;

/** Issue type objects for issue type rows, by the row's "id". */
public class MemIssueConstantFactory implements IssueConstantFactory
{
	public IssueType createIssueType(GenericValue issueTypeGv)
	{
		return issueTypeGv == null ? null : ComponentAccessor.getComponent(ConstantsManager.class).getIssueTypeObject(issueTypeGv.getString("id"));
	}
}
