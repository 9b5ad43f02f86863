// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import org.ofbiz.core.entity.GenericValue;

public interface IssueConstantFactory
{
	IssueType createIssueType(GenericValue issueTypeGv);
}
