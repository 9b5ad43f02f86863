// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;

// Attachment files live in a temp folder: <root>/<issue key>/<attachment id>.
public class MemAttachmentStore implements AttachmentStore
{
	private File root;

	public MemAttachmentStore()
	{
	}

	/** Admin: the folder holding all attachment files (made on first use). */
	public synchronized File getRoot()
	{
		if (root == null)
		{
			try
			{
				File dir = Files.createTempDirectory("jira-attachments").toFile();
				Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
				root = dir;
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return root;
	}

	/** Deletes the file or folder with all it holds. */
	public static void delete(File file)
	{
		File[] inside = file.listFiles();
		if (inside != null)
			for (File f : inside)
				delete(f);
		file.delete();
	}

	public File getAttachmentDirectory(Issue issue, boolean createDirectory)
	{
		File dir = new File(getRoot(), issue.getKey());
		if (createDirectory && !dir.exists())
			dir.mkdirs();
		return dir;
	}

	public File getAttachmentFile(Attachment attachment)
	{
		Issue issue = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(((AttachmentImpl) attachment).getIssueId());
		return new File(getAttachmentDirectory(issue, false), attachment.getId().toString());
	}
}
