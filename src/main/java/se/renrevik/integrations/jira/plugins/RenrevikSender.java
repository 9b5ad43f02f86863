/*
 * Turns JIRA issue events into RenrevikMessage trees and hands them to functionImpl for delivery.
 * onIssueEvent picks issueCreated, issueDeleted or issueUpdated by event type. Each of these
 * builds one message and passes it to sendToRenrevik, which wraps it in a "jiraEvent" envelope
 * with the current database GUID and project ID. That envelope is either sent at once or appended
 * to a batch owned by the caller. For updates, getChangeLogValues and getChangeLogValue turn
 * change-log items and forced fields into field strings, and the calculated custom fields that
 * depend on them are added afterwards.
 */
package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.version.Version;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renrevik.integrations.jira.plugins.RenrevikFunctionImpl.RenrevikInternalData;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;

/**
 * Turns JIRA issue events into RenrevikMessage trees and passes them to functionImpl for sending.
 * The target database and project go into every envelope and can be changed later with setServer.
 */
public class RenrevikSender {
	
    private static Logger m_logger = LoggerFactory.getLogger(RenrevikSender.class);
	/**
	 * These managers are static, so every constructor call overwrites them and all instances share
	 * whatever functionImpl was constructed last.
	 */
	private static CustomFieldManager customFieldManager;
	private static CommentManager commentManager;
	private static RenrevikVersionSpecificImp versionSpecific;
	/**
	 * The target database and project are read when each envelope is built in sendToRenrevik, not
	 * when an issue message is created.
	 */
	private String m_databaseGUID;
	private String m_projectID;
	private RenrevikFunctionImpl functionImpl;
	
	/**
	 * Unwraps a version-specific wrapper through Wrapped.getPrivate, so callers can use the
	 * underlying user object's getName.
	 */
	static <T> T safeGet(RenrevikVersionSpecificImp.Wrapped<T> obj) {
		return RenrevikVersionSpecificImp.Wrapped.getPrivate(obj);
	}
	
    /**
     * Copies the managers and the version-specific helper out of functionImpl_ into the static
     * fields, then stores this instance's target and sender.
     */
    public RenrevikSender(String databaseGUID, String projectID, RenrevikFunctionImpl functionImpl_)
	{
		customFieldManager = functionImpl_.customFieldManager;
		commentManager = functionImpl_.commentManager;
		versionSpecific = functionImpl_.versionSpecific;
		m_databaseGUID = databaseGUID;
		m_projectID = projectID;
		functionImpl = functionImpl_;
	}
    
	/**
	 * Only envelopes built after this call use the new values. Envelopes already placed in a
	 * caller's batch keep the old ones.
	 */
	public void setServer(String databaseGUID, String projectID)
	{
		m_databaseGUID = databaseGUID;
		m_projectID = projectID;
	}

    /**
     * Returns the key the issue had before this event. If the change log records a non-custom
     * "Key" or "issuekey" change whose old and new strings differ, that old string is returned.
     * Otherwise it is the issue's current key, so "ABC-1" moved to "XYZ-5" yields "ABC-1".
     */
    public String getIssueKeyFromEvent(IssueEvent event, Issue issue) throws GenericEntityException
	{
		if (null != event.getChangeLog())
		{
			// Change items are the "ChildChangeItem" related records of the change-log entity, one
			// per changed field.
			List changeItemList = event.getChangeLog().getRelated("ChildChangeItem");		
			if (null != changeItemList)
			{
				@SuppressWarnings("unchecked")
				List<GenericValue> changeItems = (List<GenericValue>) (List<?>)Collections.checkedList(changeItemList, GenericValue.class);
				if (!changeItems.isEmpty())
				{
					for (GenericValue genericValue : changeItems)
					{					
						String fieldTypeString = null, fieldValue = null, oldValue = null, newValue = null;
						
						fieldTypeString = genericValue.get("fieldtype").toString();
						fieldValue = genericValue.get("field").toString();
						
						// Custom fields are skipped so that a custom field that happens to be
						// named "Key" cannot be taken for an issue-key change.
						if (fieldTypeString.equals("custom"))
							continue;

						if (fieldValue.equals("Key") || fieldValue.equals("issuekey"))
						{
							oldValue = genericValue.get("oldstring").toString();
							newValue = genericValue.get("newstring").toString();
							
							// The first differing key change wins, and later items are not
							// examined.
							if (!oldValue.equals(newValue))
								return oldValue;
						}
					}
				}
			}
		}

		// Also reached when there is no change log, no change items, or no key change.
		return issue.getKey();
	}   	
    
	/**
	 * Wraps issueReg in a "jiraEvent" envelope. With a null notifications, a new "jiraEvents"
	 * batch holding only this envelope is created and sent immediately. Otherwise the envelope is
	 * only appended, and the caller must send the batch later.
	 */
	private void sendToRenrevik(RenrevikMessage issueReg, RenrevikMessage notifications, boolean localChanges)
	{
		RenrevikServiceImpl.RenrevikMessage message = new RenrevikServiceImpl.RenrevikMessage("jiraEvent");

		message.m_Children.put("issueReg", issueReg);
		
		message.f_SetValue("dbGuid", m_databaseGUID);
		message.f_SetValue("projectID", m_projectID);
		// Encoded as the text "1" or "0".
		message.f_SetValue("localChanges", localChanges ? "1" : "0");
		
		boolean bSend = false;
		// bSend records that this call owns the batch, since notifications is reassigned below and
		// can no longer show that it started as null.
		if (notifications == null)
		{
			bSend = true;
			notifications = new RenrevikServiceImpl.RenrevikMessage("jiraEvents");
		}

		// The first entry gets key "0", each later one the next number (the keys are always 0 to
		// n-1; lastKey() sorts as text, so "9" would follow "10").
		int iEvent = notifications.m_Children.size();

		notifications.m_Children.put(Integer.toString(iEvent), message);

		// Only a batch created here is sent. A batch passed in is left for its owner to send.
		if (bSend)
			functionImpl.sendMessage(notifications);
	}
	

    /**
     * Creation and deletion events get their own messages, and every other event type, including
     * comment and worklog events, is handled as an update. Creation is always reported with
     * inFilter and created set to true.
     */
    public void onIssueEvent(String issueKey, RenrevikServiceImpl.RenrevikConnection.LocalIssueEvent issueEvent, Issue issue, RenrevikMessage notifications, boolean localChanges) {		
		Long eventTypeId = issueEvent.issueEvent.getEventTypeId();
		if (eventTypeId.equals(EventType.ISSUE_CREATED_ID))
			issueCreated(issueKey, issueEvent.issueEvent, issue, true, notifications, localChanges, true);
		else if (eventTypeId.equals(EventType.ISSUE_DELETED_ID))
			issueDeleted(issueKey, issueEvent.issueEvent, issue, notifications, localChanges);
		else
			issueUpdated(issueKey, issueEvent, issue, notifications, localChanges);
    }
	
    /**
     * issueKey becomes "oldissueid" and the issue's current key "newissueid", so a caller can
     * report a key that differs from the current one. Both flags are sent as "1" or "0". A missing
     * reporter or event user is sent as an empty string.
     */
    public void issueCreated(String issueKey, IssueEvent event, Issue issue, boolean inFilter, RenrevikMessage notifications, boolean localChanges, boolean created)
	{
		//send Renrevik info about new issue
		RenrevikServiceImpl.RenrevikMessage message = new RenrevikServiceImpl.RenrevikMessage("issueCreated");
		message.f_SetValue("oldissueid", issueKey);
		message.f_SetValue("newissueid", issue.getKey());
		message.f_SetValue("infilter",  Integer.valueOf(inFilter ? 1 : 0 ).toString());
		message.f_SetValue("created",  Integer.valueOf(created ? 1 : 0 ).toString());
		
		RenrevikVersionSpecificImp.User jirareporter = versionSpecific.getIssueReporter(issue);
		
		if (jirareporter != null)
			message.f_SetValue("reporter", safeGet(jirareporter).getName());
		else
			message.f_SetValue("reporter", "");
		
		RenrevikVersionSpecificImp.User remoteUser = versionSpecific.getIssueEventUser(event);
		if (remoteUser != null)
			message.f_SetValue("remoteuser", safeGet(remoteUser).getName());
		else
			message.f_SetValue("remoteuser", "");
		
		
		// IDs are added after all other values, just before the envelope is built.
		functionImpl.setRenrevikIDs(issue, message);
		sendToRenrevik(message, notifications, localChanges);
	}

	
    /**
     * Writes one field's current value into changedFields under fieldID. Custom fields are
     * delegated to functionImpl and are skipped if no such field exists. Built-in fields are
     * turned into a string, and that string is still set when it is empty, so a cleared field is
     * sent as "".
     */
    public void getChangeLogValue(Issue issue, RenrevikServiceImpl.RenrevikMessage changedFields, String fieldID) throws Exception
	{			
		if (fieldID.startsWith("custom"))
		{				
			// get field
			CustomField customField = customFieldManager.getCustomFieldObject(fieldID);
			if (customField != null)
				functionImpl.getCustomFieldValue(customField, issue, changedFields, false);
		}
		else
		{
			StringBuilder valueToSend = new StringBuilder();
			
			if (fieldID.equals("projectissuetype"))
			{
				// Project key and issue type ID joined by ";", for example "ABC;10001".
				String value = issue.getProjectObject().getKey() + ";" + issue.getIssueTypeObject().getId();
				valueToSend.append(value);
			}
			else if (fieldID.equals("issuekey"))
			{
				String value = issue.getKey();
				if (null != value)
					valueToSend.append(value);
			}
			else if (fieldID.equals("url"))
			{
				// Gives "<base>/browse/ABC-12" for issue ABC-12.
				String baseUrl = functionImpl.applicationProperties.getString("jira.baseurl");
				valueToSend.append(baseUrl + "/browse/" + issue.getKey());
			}
			else if (fieldID.equals("attachment"))
			{
				final Collection<Attachment> attachments = issue.getAttachments();
	            if (null != attachments && !attachments.isEmpty())
	            {
                    String baseUrl = functionImpl.applicationProperties.getString("jira.baseurl");
                    
                    for (Attachment attachment : attachments)
                    {
                        String filename = attachment.getFilename();
                        String attachmentId = Long.toString(attachment.getId());
                        
                        if (valueToSend.length() > 0)
                            valueToSend.append("\r\n");

                        // Each attachment is one URL, and URLs are separated by CRLF.
                        URL url = new URL(baseUrl);
                        // The multi-argument URI constructor quotes characters not allowed in a
                        // path, and toASCIIString also escapes non-ASCII. A file "a b.txt" with ID
                        // 42 becomes "…/secure/attachment/42/a%20b.txt". A port of -1 leaves the
                        // port out, and any query in the base URL is dropped.
                        URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + "/secure/attachment/" + attachmentId + "/" + filename, null, null);
                        valueToSend.append(uri.toASCIIString());
                    }
	            }
			}
			else if (fieldID.equals("workflow"))
			{
				Long workflow = issue.getWorkflowId();
				if (null!=workflow)
				{
					valueToSend.append(functionImpl.getWorkflowName(issue));
				}
			}
			else if (fieldID.equals("status"))
			{
				Status changeToStatus = issue.getStatusObject();
				if (null!=changeToStatus)
				{
					valueToSend.append(changeToStatus.getName());
				}
			}
			else if (fieldID.equals("resolution"))
			{
				Resolution resolution = issue.getResolutionObject();
				if (null!=resolution)
					valueToSend.append(resolution.getId());
			}
			else if (fieldID.equals("priority"))
			{
				Priority priority = issue.getPriorityObject();
				if (null!=priority)
				{				
					valueToSend.append(priority.getId());
				}				
			}
			else if (fieldID.equals("priority"))
			{
				Resolution resolution = issue.getResolutionObject();
				if (null!=resolution)
					valueToSend.append(resolution.getId());
			}
			else if (fieldID.equals("resolutiondate"))
			{
				Timestamp date = issue.getResolutionDate();
				if (null!=date)
				{
					// Milliseconds become whole seconds since the epoch, with no time zone shift,
					// unlike duedate below.
					valueToSend.append(Long.toString(date.getTime() / 1000));
				}				
			}
			else if (fieldID.equals("timeoriginalestimate"))
			{
				Long originalEstimate = issue.getOriginalEstimate();
				if (null!=originalEstimate)
				{
					// Estimates are held in seconds and sent as hours: 5400 becomes 1.5 before
					// doubleToString formats it. The same holds for timeestimate and timespent.
					valueToSend.append(functionImpl.doubleToString(Double.valueOf(originalEstimate.doubleValue() / 3600.0)));
				}				
			}
			else if (fieldID.equals("timeestimate"))
			{
				Long estimate = issue.getEstimate();
				if (null!=estimate)
				{
					valueToSend.append(functionImpl.doubleToString(Double.valueOf(estimate.doubleValue() / 3600.0)));
				}				
			}
			else if (fieldID.equals("timespent"))
			{
				Long timespent = issue.getTimeSpent();
				if (null!=timespent)
				{
					valueToSend.append(functionImpl.doubleToString(Double.valueOf(timespent.doubleValue() / 3600.0)));
				}
			}
			else if (fieldID.equals("description"))
			{
				String description = issue.getDescription();
				if (description!=null && description.length() > 0)
					valueToSend.append(description);			
			}
			else if (fieldID.equals("summary"))
			{
				String summary = issue.getSummary();
				if (summary!=null && summary.length() > 0)
					valueToSend.append(summary);			
			}
			else if (fieldID.equals("environment"))
			{
				String environment = issue.getEnvironment();
				if (environment!=null && environment.length() > 0)
					valueToSend.append(environment);			
			}
			else if (fieldID.equals("duedate"))
			{
				Timestamp dueDate = issue.getDueDate();
				if (dueDate != null)
				{
					// seconds, shifted by the default time zone offset
					// Offset of the JVM default time zone at that instant, in seconds. In UTC+2,
					// local midnight is 22:00 UTC the day before; adding 7200 gives midnight UTC
					// of the same calendar date.
					int offset = TimeZone.getDefault().getOffset(dueDate.getTime())/1000;
					Long newTime = dueDate.getTime() / 1000+offset;
					
					valueToSend.append(Long.toString(newTime));
				}
			}
			else if (fieldID.equals("assignee"))
			{
				// The main assignee name comes first, followed by each extra assignee from the
				// internal data, all joined by ";", for example "anna;bo;cecilia".
				RenrevikVersionSpecificImp.User assigneeObject = versionSpecific.getIssueAssignee(issue);
				if (assigneeObject != null)
				{
					String assignee = safeGet(assigneeObject).getName();
					valueToSend.append(assignee);
					
					RenrevikInternalData data = functionImpl.getIssueInternalData(issue);
					if (data.extraAssign != null)
					for (String extraAssignee : data.extraAssign)
					{
						valueToSend.append(";");
						valueToSend.append(extraAssignee);
					}
				}
				else
				{
					// Without an assignee, the value is "" unless the internal data holds exactly
					// the single marker "###INVALID###", which is then passed through.
					RenrevikInternalData data = functionImpl.getIssueInternalData(issue);
					if (data.extraAssign != null && data.extraAssign.length == 1 && data.extraAssign[0].equals("###INVALID###"))
					{
						valueToSend.append("###INVALID###");
					}
				}
			}
			else if (fieldID.equals("components"))
			{
				// Component IDs are joined by ";", for example "10;12".
				Collection<Long> components = versionSpecific.getComponents(issue);
				if (null != components && !components.isEmpty())
				{
					for (Long id : components)
					{
						if (valueToSend.length() > 0)
							valueToSend.append(";");
						
						valueToSend.append(id);
					}
				}
			}
			else if (fieldID.equals("labels"))
			{
				String baseUrl = functionImpl.applicationProperties.getString("jira.baseurl");
				Set<String> labels = versionSpecific.getLabels(issue);
				if (labels != null && !labels.isEmpty()) {
					for (String label : labels)
					{
						if (valueToSend.length() > 0)
							valueToSend.append("\r\n");
						
						// URLEncoder does form encoding, so a space becomes "+" ("my label" gives
						// "my+label"). Each label is sent as <URL="query link">label</URL>, and
						// labels are separated by CRLF.
						String labelUrl = baseUrl + "/secure/IssueNavigator.jspa?reset=true&jqlQuery=labels+%3D+%22" + URLEncoder.encode(label, "UTF-8") + "%22";
						valueToSend.append("<URL=\"" + labelUrl + "\">" + label + "</URL>");
					}
				}
			}
			else if (fieldID.equals("versions"))
			{
				// Unarchived affected versions go under "versions" and archived ones under
				// "versionsArchived". The fix-version branches below split in the same way. IDs
				// are joined by ";".
				Collection<Version> versionsOrig = functionImpl.getAffectedVersions(issue);
				if (null != versionsOrig)
				{
					Collection<Version> versions = functionImpl.filterVersionsByUnarchived(versionsOrig);
					for (Version v : versions)
					{
						if (valueToSend.length() > 0)
							valueToSend.append(";");
						
						valueToSend.append(v.getId());
					}
				}
			}
			else if (fieldID.equals("versionsArchived"))
			{
				Collection<Version> versionsOrig = functionImpl.getAffectedVersions(issue);
				if (null != versionsOrig)
				{
					Collection<Version> versions = functionImpl.filterVersionsByArchived(versionsOrig);
					for (Version v : versions)
					{
						if (valueToSend.length() > 0)
							valueToSend.append(";");
						
						valueToSend.append(v.getId());
					}
				}
			}
			else if (fieldID.equals("fixVersions"))
			{
				Collection<Version> versionsOrig = functionImpl.getFixVersions(issue);
				if (null != versionsOrig)
				{
					Collection<Version> versions = functionImpl.filterVersionsByUnarchived(versionsOrig);
					for (Version v : versions)
					{
						if (valueToSend.length() > 0)
							valueToSend.append(";");
						
						valueToSend.append(v.getId());
					}
				}
			}
			else if (fieldID.equals("fixVersionsArchived"))
			{
				Collection<Version> versionsOrig = functionImpl.getFixVersions(issue);
				if (null != versionsOrig)
				{
					Collection<Version> versions = functionImpl.filterVersionsByArchived(versionsOrig);
					for (Version v : versions)
					{
						if (valueToSend.length() > 0)
							valueToSend.append(";");
						
						valueToSend.append(v.getId());
					}
				}
			}
            else
            {
                // The exception propagates through getChangeLogValues. In issueUpdated it is
                // caught and logged, so no update message is sent for that event.
                throw new Exception("Unrecognized fieldID: " + fieldID);
            }
			
			// Built-in fields are stored as plain values on changedFields, keyed by their field
			// ID.
			changedFields.f_SetValue(fieldID, valueToSend.toString());	
		}
	}

    /**
     * For each change item, adds the "allFields" dependencies and the changed field's own
     * dependencies to calculatedCustomFields. It then fetches each field ID that the item maps to.
     * A comment change instead collects the IDs of all current comments. Fields in forceUpdate are
     * fetched last, even if nothing in the change log names them.
     */
    public void getChangeLogValues(Issue issue, List changeItemList, Set<String> forceUpdate, RenrevikServiceImpl.RenrevikMessage changedFields, Set<String> calculatedCustomFields, RenrevikMessage deleteCommentReg) throws Exception
	{
		@SuppressWarnings("unchecked")
		List<GenericValue> changeItems = (List<GenericValue>) (List<?>)Collections.checkedList(changeItemList, GenericValue.class);
		if (!changeItems.isEmpty())
		{
			for (GenericValue genericValue : changeItems)
			{					
				String fieldTypeString = null, fieldValue = null;
				
				fieldTypeString = genericValue.get("fieldtype").toString();
				fieldValue = genericValue.get("field").toString();
				
				// This lookup runs once per change item. calculatedCustomFields is a set, so
				// repeats add nothing, but an empty item list adds no "allFields" dependencies at
				// all.
				Set<String> allFieldsDependencies = functionImpl.m_CalculatedFieldDependencies.get("allFields");
				if (allFieldsDependencies != null)
					calculatedCustomFields.addAll(allFieldsDependencies);
				
				List<String> fieldIDs = functionImpl.getFieldIDsFromChangeLog(fieldValue, fieldTypeString);
				
				Set<String> fieldDependencies = functionImpl.m_CalculatedFieldDependencies.get(fieldValue);
				if (fieldDependencies != null)
					calculatedCustomFields.addAll(fieldDependencies);
				
				// The field may appear either as "comment" or as the name that versionSpecific
				// returns for it. Both cases take this branch.
				if ((fieldValue.equals("comment") || fieldValue.equals(versionSpecific.getFieldName("comment"))))
				{
					List<Comment> comments = commentManager.getComments(issue);
					StringBuilder currentIds = new StringBuilder();
					for (Comment existingComment : comments)
					{
						if (currentIds.length() > 0)
							currentIds.append(";");
						currentIds.append(existingComment.getId());
					}
					
					// Comment IDs are joined by ";", for example "100;104". An issue with no
					// comments gives "".
					functionImpl.setDeletedCommentInfo(deleteCommentReg, currentIds.toString());
				}
				else
				{
					for (String fieldID : fieldIDs)
					{
				  		getChangeLogValue(issue, changedFields, fieldID);
					}
				}
			}
		}
		
		// forceUpdate is only reached when issueUpdated found a non-null change-item list, because
		// that is the only place this method is called.
		if (forceUpdate != null && !forceUpdate.isEmpty())
		{
			for (String fieldID : forceUpdate)
			{
		  		getChangeLogValue(issue, changedFields, fieldID);
			}
		}
	}
	
	/**
	 * Builds an "issueUpdated" message in several steps. Changed fields go under "changedfields".
	 * Comment data is added under "comment". Calculated custom fields whose inputs changed are
	 * recomputed. Any exception is logged and nothing is sent.
	 */
	public void issueUpdated(String issueKey, RenrevikServiceImpl.RenrevikConnection.LocalIssueEvent localEvent, Issue issue, RenrevikMessage notifications, boolean localChanges) {		
		try {
			IssueEvent event = localEvent.issueEvent;
			RenrevikServiceImpl.RenrevikMessage message = new RenrevikServiceImpl.RenrevikMessage("issueUpdated");

			message.f_SetValue("oldissueid", issueKey);
			message.f_SetValue("newissueid", issue.getKey());
			
			RenrevikVersionSpecificImp.User remoteUser = versionSpecific.getIssueEventUser(event);
			if (remoteUser != null)
				message.f_SetValue("remoteuser", safeGet(remoteUser).getName());
			else
				message.f_SetValue("remoteuser", "");

			// A TreeSet means each dependent custom field is computed once, in name order, after
			// all other fields have been written.
			Set<String> calculatedCustomFields = new TreeSet<String>();

			RenrevikMessage changedFields = message.f_CreateChild("changedfields");
			// This is a detached scratch message. It is attached as "comment" only if
			// setDeletedCommentInfo gave it children.
			RenrevikMessage deletedComment = new RenrevikMessage("");
			
			if (null != event.getChangeLog())
			{
				//send Renrevik info about updated fields
				List changeItemList = event.getChangeLog().getRelated("ChildChangeItem");		
				if (null != changeItemList)
				{
					// Without a change log, only the comment, worklog and calculated-field steps
					// below can add content.
					getChangeLogValues(issue, changeItemList, localEvent.forceUpdate, changedFields, calculatedCustomFields, deletedComment);
				}
			}
			
			// An attached comment list also triggers recomputation of the fields that depend on
			// comments.
			if (!deletedComment.m_Children.isEmpty())
			{
				Set<String> dependencies = functionImpl.m_CalculatedFieldDependencies.get("comment");
				if (dependencies != null)
					calculatedCustomFields.addAll(dependencies);
				message.f_SetChild("comment", deletedComment);
			}
			
            Worklog worklog = event.getWorklog();
			if (worklog != null)
			{
				Set<String> dependencies = functionImpl.m_CalculatedFieldDependencies.get("worklog");
				if (dependencies != null)
					calculatedCustomFields.addAll(dependencies);
			}

			Comment comment = event.getComment();
			// An edit event is marked "edit". Any other event that carries a comment is marked
			// "new".
			if (comment != null)
			{
				String eventType;
				if (event.getEventTypeId().equals(EventType.ISSUE_COMMENT_EDITED_ID))
					eventType = "edit";
				else
					eventType = "new";
				
				Set<String> dependencies = functionImpl.m_CalculatedFieldDependencies.get("comment");
				if (dependencies != null)
					calculatedCustomFields.addAll(dependencies);
				
				functionImpl.setCommentInfo(message.f_CreateChild("comment"), comment, eventType);
			}
			
			// A field key with no matching custom field is only logged and does not stop the
			// message.
			for (String fieldKey : calculatedCustomFields)
			{
				CustomField customField = customFieldManager.getCustomFieldObject(fieldKey);
				if (customField != null)
					functionImpl.getCustomFieldValue(customField, issue, changedFields, false);
				else
					m_logger.warn("No custom field found for updated field value " + fieldKey);
			}
			
			functionImpl.setRenrevikIDs(issue, message);
			sendToRenrevik(message, notifications, localChanges);
		}
		catch (Exception e) {
			m_logger.error("issueUpdated failed " + e);
		}
	}
    
	/**
	 * The deleted issue's key is still read from the issue object for "newissueid". A missing
	 * event user is sent as "". Failures are logged, and nothing is sent.
	 */
	public void issueDeleted(String issueKey, IssueEvent event, Issue issue, RenrevikMessage notifications, boolean localChanges)
	{
		try
		{
			//send Renrevik info about deleted issue
			RenrevikMessage message = new RenrevikMessage("issueDeleted");
			message.f_SetValue("oldissueid", issueKey);
			message.f_SetValue("newissueid", issue.getKey());
			
			RenrevikVersionSpecificImp.User remoteUser = versionSpecific.getIssueEventUser(event);
			if (remoteUser != null)
				message.f_SetValue("remoteuser", safeGet(remoteUser).getName());
			else
				message.f_SetValue("remoteuser", "");
			
			functionImpl.setRenrevikIDs(issue, message);
			sendToRenrevik(message, notifications, localChanges);
		}
		catch (Exception e)
		{
			m_logger.error(getClass() + " Error in issueDeleted " + e);			
		}
	}
	
	
	/**
	 * Sends a "fullUpdate" message that carries only the translation ID and its parameters, always
	 * with localChanges "0".
	 */
	public void fullUpdate(RenrevikMessage notifications, String translationID, Object... params)
	{
		try
		{
			RenrevikMessage message = new RenrevikMessage("fullUpdate");
			// Parameters are passed through unchanged, so their order must match what
			// translationID expects.
			message.f_SetThisError(translationID, params);
			sendToRenrevik(message, notifications, false);
		}
		catch (Exception e)
		{
			m_logger.error(getClass() + " Error in fullUpdate " + e);			
		}
	}
	
	/**
	 * Sends a "sendError" message built the same way as fullUpdate, with its own name.
	 */
	public void sendError(RenrevikMessage notifications, String translationID, Object... params)
	{
		try
		{
			RenrevikMessage message = new RenrevikMessage("sendError");
			message.f_SetThisError(translationID, params);
			sendToRenrevik(message, notifications, false);
		}
		catch (Exception e)
		{
			m_logger.error(getClass() + " Error in sendError " + e);			
		}
	}
	
}
