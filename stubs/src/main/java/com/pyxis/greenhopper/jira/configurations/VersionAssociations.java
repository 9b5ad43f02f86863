// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.pyxis.greenhopper.jira.configurations;

public interface VersionAssociations
{
	Long getMaster(Long versionId);

	void setMaster(Long versionId, Long masterVersionId);

	void removeMaster(Long versionId);
}
