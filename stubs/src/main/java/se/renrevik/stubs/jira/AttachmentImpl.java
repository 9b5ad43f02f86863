// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;

import com.atlassian.jira.issue.attachment.Attachment;
import org.ofbiz.core.entity.GenericValue;

// An attachment over its "FileAttachment" row (issue, filename, filesize, author, created).
public class AttachmentImpl implements Attachment
{
	private final GenericValue row;

	public AttachmentImpl(GenericValue row)
	{
		this.row = row;
	}

	public Long getId()
	{
		return row.getLong("id");
	}

	public Long getIssueId()
	{
		return row.getLong("issue");
	}

	public String getFilename()
	{
		return row.getString("filename");
	}

	public Long getFilesize()
	{
		return row.getLong("filesize");
	}

	public String getAuthor()
	{
		return row.getString("author");
	}

	public Timestamp getCreated()
	{
		return (Timestamp) row.get("created");
	}
}
