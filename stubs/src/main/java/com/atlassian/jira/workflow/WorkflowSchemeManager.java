// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.workflow;

import java.util.Collection;
import java.util.List;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public interface WorkflowSchemeManager
{
	Collection<GenericValue> getSchemesForWorkflow(JiraWorkflow workflow);

	List<GenericValue> getEntities(GenericValue scheme) throws GenericEntityException;

	List<Project> getProjects(Scheme scheme);
}
