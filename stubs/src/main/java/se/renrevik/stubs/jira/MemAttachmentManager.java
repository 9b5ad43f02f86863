// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

// Attachments as "FileAttachment" rows, their files in the AttachmentStore.
public class MemAttachmentManager implements AttachmentManager
{
	public MemAttachmentManager()
	{
	}

	private static OfBizDelegator delegator()
	{
		return ComponentAccessor.getComponent(OfBizDelegator.class);
	}

	private static AttachmentStore store()
	{
		return ComponentAccessor.getComponent(AttachmentStore.class);
	}

	public Attachment getAttachment(Long id)
	{
		GenericValue row = delegator().findById("FileAttachment", id);
		return row == null ? null : new AttachmentImpl(row);
	}

	public List<Attachment> getAttachments(Issue issue)
	{
		List<Attachment> ret = new ArrayList<Attachment>();
		if (issue != null && issue.getId() != null)
			for (GenericValue row : delegator().findByAnd("FileAttachment", Collections.singletonMap("issue", issue.getId())))
				ret.add(new AttachmentImpl(row));
		return ret;
	}

	/**
	 * Admin: copies the file into the issue's attachment folder (as the attachment id; the row keeps the name), records an "attachment"
	 * change on the issue and dispatches ISSUE_UPDATED with it.
	 */
	public Attachment attach(Issue issue, File file, String authorName) throws IOException
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("issue", issue.getId());
		fields.put("filename", file.getName());
		fields.put("filesize", file.length());
		fields.put("author", authorName);
		fields.put("created", UtilDateTime.nowTimestamp());
		AttachmentImpl attachment = new AttachmentImpl(delegator().createValue("FileAttachment", fields));
		try
		{
			store().getAttachmentDirectory(issue, true);
			Files.copy(file.toPath(), store().getAttachmentFile(attachment).toPath());
		}
		catch (IOException e)
		{
			delegator().removeValue(delegator().findById("FileAttachment", attachment.getId()));
			throw e;
		}
		ApplicationUser author = authorName == null ? null : ComponentAccessor.getUserManager().getUserByName(authorName);
		User user = author == null ? null : author.getDirectoryUser();
		MutableIssue stored = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getId());
		stored.setUpdated(attachment.getCreated());
		stored.store();
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "attachment", null, null, attachment.getId().toString(), attachment.getFilename()));
		GenericValue changeGroup = ChangeLogUtils.createChangeGroup(user, stored.getGenericValue(), stored.getGenericValue(), items, false);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("eventsource", "action");
		ComponentAccessor.getIssueEventManager().dispatchEvent(EventType.ISSUE_UPDATED_ID, stored, user, null, null, changeGroup, params, true);
		return attachment;
	}

	// With its issue: drops the rows, the files and the issue's attachment folder.
	void removeAttachments(Issue issue)
	{
		for (Attachment attachment : getAttachments(issue))
		{
			store().getAttachmentFile(attachment).delete();
			delegator().removeByAnd("FileAttachment", Collections.singletonMap("id", attachment.getId()));
		}
		MemAttachmentStore.delete(store().getAttachmentDirectory(issue, false));
	}
}

