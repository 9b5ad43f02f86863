// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.attachment;

import java.io.File;

import com.atlassian.jira.issue.Issue;

public interface AttachmentStore
{
	File getAttachmentFile(Attachment attachment);

	File getAttachmentDirectory(Issue issue, boolean createDirectory);
}
