// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue;

import java.util.List;

import com.atlassian.jira.issue.attachment.Attachment;

public interface AttachmentManager
{
	Attachment getAttachment(Long id);

	List<Attachment> getAttachments(Issue issue);
}
