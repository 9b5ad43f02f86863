package se.renrevik.integrations.jira.plugins;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.version.Version;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import org.ofbiz.core.entity.GenericValue;

public class RenrevikFunctionImpl {

    public CustomFieldManager	customFieldManager;
    public ApplicationProperties	applicationProperties;
    public CommentManager	commentManager;
    public ChangeHistoryManager	changeHistoryManager;
    private CustomField renrevikChangedFromRenrevik;

    /**
     * Builds a "createIssue" message that holds the issue's fields, comments, attachments and
     * custom fields. When historyStartTime is non-negative, it also adds per-field last-change
     * data from the change history.
     */
    public RenrevikServiceImpl.RenrevikMessage generateIssueMessage(Issue issue, Long historyStartTime, boolean bFromIssue) throws Exception {
	RenrevikServiceImpl.RenrevikMessage message = new RenrevikServiceImpl.RenrevikMessage("createIssue");
	message.f_SetValue("id", issue.getKey());

	RenrevikVersionSpecificImp.User jirareporter = versionSpecific.getIssueReporter(issue);
	if (jirareporter != null)
	    message.f_SetValue("reporter", safeGet(jirareporter).getName());
	else
	    message.f_SetValue("reporter", "");

	RenrevikVersionSpecificImp.User jiraassignee = versionSpecific.getIssueAssignee(issue);
	if (jiraassignee != null) {
	    String allAssigned = safeGet(jiraassignee).getName();
	    RenrevikInternalData data = getIssueInternalData(issue);
	    // Extra assignees are appended after the main one with ';', for example "a;b;c".
	    if (data.extraAssign != null) {
		for (String extraAssignee : data.extraAssign) {
		    allAssigned = allAssigned + ";" + extraAssignee;
		}
	    }
	    message.f_SetValue("assignee", allAssigned);
	} else {
	    RenrevikInternalData data = getIssueInternalData(issue);
	    // The "###INVALID###" marker is passed on only when there is no assignee and it is the
	    // sole extra assignee.
	    if (data.extraAssign != null && data.extraAssign.length == 1 && data.extraAssign[0].equals("###INVALID###")) {
		message.f_SetValue("assignee", "###INVALID###");
	    } else
		message.f_SetValue("assignee", "");
	}
	message.f_SetValue("projectissuetype",
		issue.getProjectObject().getKey() + ";" + issue.getIssueTypeObject().getId());
	String baseUrl = applicationProperties.getString("jira.baseurl");
	message.f_SetValue("url", baseUrl + "/browse/" + issue.getKey());
	setRenrevikIDs(issue, message);
	// The placeholder stays when the base URL is malformed. The port is added only when the URL
	// states one, because getPort returns -1 otherwise.
	String jiraServer = "?jiraserver?";
	try {
	    URL serverUrl = new URL(baseUrl);
	    int port = serverUrl.getPort();
	    jiraServer = serverUrl.getHost() + (port > 0 ? ":" + serverUrl.getPort() : "");
	} catch (MalformedURLException e) {
	}

	message.f_SetValue("server", jiraServer);
	message.f_SetValue("workflow", getWorkflowName(issue));
	RenrevikServiceImpl.RenrevikMessage outFields = message;
	{
	    String summary = issue.getSummary();
	    outFields.f_SetValue("summary", summary);
	}
	{
	    outFields.f_SetValue("status", issue.getStatusObject().getName());
	}
	{
	    Long originalEstimate = issue.getOriginalEstimate();
	    if (originalEstimate != null)
		outFields.f_SetValue("timeoriginalestimate", doubleToString(originalEstimate.doubleValue() / 3600.0));
	}
	{
	    Long estimate = issue.getEstimate();
	    if (estimate != null)
		outFields.f_SetValue("timeestimate", doubleToString(estimate.doubleValue() / 3600.0));
	}
	{
	    Priority priority = issue.getPriorityObject();
	    if (priority != null) {
		outFields.f_SetValue("priority", priority.getId());
	    }
	}
	{
	    Resolution resolution = issue.getResolutionObject();
	    if (resolution != null) {
		outFields.f_SetValue("resolution", resolution.getId());
	    }
	}
	{
	    String description = issue.getDescription();
	    if (description != null && description.length() > 0) {
		outFields.f_SetValue("description", description);
	    }
	}
	{
	    String environment = issue.getEnvironment();
	    if (environment != null && environment.length() > 0) {
		outFields.f_SetValue("environment", environment);
	    }
	}
	{
	    Issue parentIssue = issue.getParentObject();
	    if (parentIssue != null) {
		outFields.f_SetValue("parentIssue", parentIssue.getKey());
	    }
	}
	{
	    Timestamp dueDate = issue.getDueDate();
	    if (dueDate != null) {
		Timestamp time = dueDate;
		// The due date is shifted into local time using the default time zone's offset at that
		// instant. For example, at UTC+2, 1,000,000,000 s becomes 1,000,007,200. The updated,
		// created and resolution dates below stay plain epoch seconds.
		int Offset = TimeZone.getDefault().getOffset(time.getTime()) / 1000;
		Long newTime = time.getTime() / 1000 + Offset;
		outFields.f_SetValue("duedate", Long.toString(newTime));
	    }
	}
	{
	    Timestamp updated = issue.getUpdated();
	    if (updated != null) {
		outFields.f_SetValue("updated", Long.toString(updated.getTime() / 1000));
	    }
	}
	{
	    Timestamp oldValue = issue.getCreated();
	    if (oldValue != null) {
		outFields.f_SetValue("created", Long.toString(oldValue.getTime() / 1000));
	    }
	}
	{
	    Timestamp oldValue = issue.getResolutionDate();
	    if (oldValue != null) {
		outFields.f_SetValue("resolutiondate", Long.toString(oldValue.getTime() / 1000));
	    }
	}
	{
	    Long timeSpent = issue.getTimeSpent();
	    if (timeSpent != null)
		outFields.f_SetValue("timespent", doubleToString(timeSpent.doubleValue() / 3600.0));
	}

	{
	    Collection<Long> components = versionSpecific.getComponents(issue);
	    if (components != null && !components.isEmpty()) {
		StringBuilder cmps = new StringBuilder();
		for (Long id : components) {
		    if (cmps.length() > 0)
			cmps.append(";");
		    cmps.append(id);
		}
		outFields.f_SetValue("components", cmps.toString());
	    }
	}

	{
	    Set<String> labels = versionSpecific.getLabels(issue);
	    if (labels != null && !labels.isEmpty()) {
		StringBuilder cmps = new StringBuilder();

		for (String label : labels) {
		    if (cmps.length() > 0)
			cmps.append("\r\n");

		    // Each label becomes a URL markup entry pointing at a search for that label. Entries
		    // are separated by CRLF.
		    String labelUrl = baseUrl + "/secure/IssueNavigator.jspa?reset=true&jqlQuery=labels+%3D+%22" + label
			    + "%22";

		    cmps.append("<URL=\"" + labelUrl + "\">" + label + "</URL>");
		}
		outFields.f_SetValue("labels", cmps.toString());
	    }
	}

	{
	    // Versions are split into unarchived ("versions") and archived ("versionsArchived") lists
	    // of ';'-joined IDs.
	    Collection<Version> affectsVersions = filterVersionsByUnarchived(getAffectedVersions(issue));
	    if (affectsVersions != null && !affectsVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : affectsVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("versions", vers.toString());
	    }
	}

	{
	    Collection<Version> affectsVersions = filterVersionsByArchived(getAffectedVersions(issue));
	    if (affectsVersions != null && !affectsVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : affectsVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("versionsArchived", vers.toString());
	    }
	}

	{
	    Collection<Version> fixVersions = filterVersionsByUnarchived(getFixVersions(issue));
	    if (fixVersions != null && !fixVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : fixVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("fixVersions", vers.toString());
	    }
	}

	{
	    Collection<Version> fixVersions = filterVersionsByArchived(getFixVersions(issue));
	    if (fixVersions != null && !fixVersions.isEmpty()) {
		StringBuilder vers = new StringBuilder();
		for (Version v : fixVersions) {
		    if (vers.length() > 0)
			vers.append(";");
		    vers.append(v.getId());
		}
		outFields.f_SetValue("fixVersionsArchived", vers.toString());
	    }
	}

	{
	    List<Comment> comments = commentManager.getComments(issue);
	    // The "comments" child is created even when the issue has no comments.
	    RenrevikServiceImpl.RenrevikMessage comsNode = outFields.f_CreateChild("comments");
	    if (comments != null && !comments.isEmpty()) {
		for (Comment comment : comments) {
		    RenrevikServiceImpl.RenrevikMessage comNode = comsNode
			    .f_CreateChild(Long.toString(comment.getId()));
		    comNode.f_SetValue("body", safeString(comment.getBody()));
		    comNode.f_SetValue("date", safeTime(comment.getCreated()));
		    comNode.f_SetValue("author", safeString(versionSpecific.getCommentAuthorString(comment)));
		    comNode.f_SetValue("updateauthor", safeString(versionSpecific.getCommentUpdateAuthorString(comment)));
		    comNode.f_SetValue("updatedate", safeTime(comment.getUpdated()));
		}
	    }
	}

	{
	    Collection<Attachment> attachments = issue.getAttachments();
	    if (attachments != null && !attachments.isEmpty()) {
		StringBuilder attachmentsString = new StringBuilder();
		for (Attachment attachment : attachments) {
		    String filename = attachment.getFilename();
		    String attachmentId = Long.toString(attachment.getId());
		    if (attachmentsString.length() > 0) {
			attachmentsString.append("\r\n");
		    }
		    URL url = new URL(baseUrl);
		    // The multi-argument URI constructor quotes characters that are illegal in a path,
		    // such as spaces in the file name. toASCIIString then encodes non-ASCII characters. A
		    // port of -1 means no port. URL or URI errors propagate to the caller.
		    URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), "/secure/attachment/"
			    + attachmentId + "/" + filename, null, null);
		    attachmentsString.append(uri.toASCIIString());
		}
		outFields.f_SetValue("attachment", attachmentsString.toString());
	    }
	}

	{
	    List<CustomField> customFields = customFieldManager.getCustomFieldObjects(issue);
	    if (!customFields.isEmpty()) {
		for (CustomField customField : customFields) {
		    getCustomFieldValue2(customField, issue, message, bFromIssue);
		}
	    }
	}

	// LAST UPDATED
	if (historyStartTime >= 0) {
	    // This whole section runs only for a non-negative historyStartTime; a negative value
	    // leaves out the "lastupdated" child and the reporter substitution.
	    List<ChangeHistory> changeItems = changeHistoryManager.getChangeHistoriesForUser(issue,
		    versionSpecific.getNullUser());
	    // Holds the latest change seen for one field ID: its microsecond time, author name, and
	    // whether it was cleared, came from Renrevik, and was reported as successful.
	    class UpdatedInfo {
		public Long		time				= new Long(0);
		public String		user				= "";
		public boolean		bNull				= false;
		public boolean		bFromRenrevik			= false;
		public boolean		bFromRenrevikSuccessful	= false;
	    }
	    // A TreeMap keeps the "lastupdated" children ordered by field ID.
	    Map<String, UpdatedInfo> lastUpdated = new TreeMap<String, UpdatedInfo>();
	    String reportedValue = null;
	    Long reportedValueTime = new Long(0);
	    String integrationUserName = "";
	    RenrevikVersionSpecificImp.User integrationUser = getIntegrationUser();
	    if (integrationUser != null)
		integrationUserName = safeGet(integrationUser).getName();
	    for (ChangeHistory HistoryItem : changeItems) {
		Timestamp TimePerformed = HistoryItem.getTimePerformed();
		// Change times are scaled from milliseconds to microseconds, so historyStartTime must be
		// in microseconds too; for example, 1,500 ms becomes 1,500,000.
		long time = TimePerformed.getTime() * 1000;

		// Only changes strictly after historyStartTime count, so a change made exactly at the
		// start time is ignored.
		if (time <= historyStartTime)
		    continue;

		RenrevikVersionSpecificImp.User user = versionSpecific.getChangeHistoryAuthorUser(HistoryItem);

		String userName = "";
		if (user != null)
		    userName = safeGet(user).getName();

		// checkedList checks types only on insertion, so an element of the wrong type surfaces as
		// a ClassCastException inside the loops.
		List ci = HistoryItem.getChangeItems();
		@SuppressWarnings("unchecked")
		List<GenericValue> checkedChangeItems = Collections.checkedList(ci, GenericValue.class);
		if (!checkedChangeItems.isEmpty()) {
		    boolean bFromRenrevik = false;
		    Set<String> successfulUpdates = new TreeSet<String>();
		    for (GenericValue genericValue : checkedChangeItems) {
			String fieldTypeString = genericValue.get("fieldtype").toString();

			if (!fieldTypeString.equals("custom"))
			    continue;

			String fieldValue = genericValue.get("field").toString();
			CustomField customField = customFieldManager.getCustomFieldObjectByName(fieldValue);
			// A history entry counts as coming from Renrevik when one of its items changes the
			// renrevikChangedFromRenrevik custom field.
			if (customField != null && customField.equals(renrevikChangedFromRenrevik)) {
			    bFromRenrevik = true;
			    Object newString = genericValue.get("newstring");
			    if (newString != null && newString instanceof String) {
				// The first ';'-separated part is skipped and the rest are field IDs that updated
				// successfully; for example, "x;a;b" gives {a, b}. A value with no ';' adds
				// nothing.
				String[] split = ((String) newString).split(";");
				if (split != null && split.length > 1) {
				    boolean bFirst = true;
				    for (String value : split) {
					if (!bFirst)
					    successfulUpdates.add(value.trim());
					bFirst = false;
				    }
				}
			    }
			    // Only the first change item for the Renrevik marker field is read.
			    break;
			}
		    }

		    // This loop must run after the one above, because bFromRenrevik and successfulUpdates
		    // apply to every item in the same history entry.
		    for (GenericValue genericValue : checkedChangeItems) {
			String fieldTypeString = genericValue.get("fieldtype").toString();
			String fieldValue = genericValue.get("field").toString();
			Object newValue = genericValue.get("newvalue");
			Object newString = genericValue.get("newstring");

			if (fieldTypeString.equals("jira") && fieldValue.equals("reporter")) {
			    if (newValue != null && newValue instanceof String) {
				// When the reporter was changed to the integration user, the previous reporter is
				// kept instead. Across entries, the most recent candidate wins.
				if (newValue.equals(integrationUserName)) {
				    Object oldValue = genericValue.get("oldvalue");
				    if (oldValue != null && oldValue instanceof String &&
					    !oldValue.equals(integrationUserName)) {
					if (reportedValue == null || time > reportedValueTime.longValue()) {
					    reportedValue = (String) oldValue;
					    reportedValueTime = Long.valueOf(time);
					}
				    }
				} else {
				    if (reportedValue == null || time > reportedValueTime.longValue()) {
					reportedValue = (String) newValue;
					reportedValueTime = Long.valueOf(time);
				    }
				}
			    }
			}

			// One change-log entry can map to several field IDs, and each of them is updated.
			List<String> fieldIDs = getFieldIDsFromChangeLog(fieldValue, fieldTypeString);

			for (String fieldID : fieldIDs) {
			    UpdatedInfo timeUpdated = lastUpdated.get(fieldID);
			    if (timeUpdated == null) {
				timeUpdated = new UpdatedInfo();
				lastUpdated.put(fieldID, timeUpdated);
			    }

			    // For each field, the latest change wins; on equal times the entry processed first
			    // is kept.
			    if (time > timeUpdated.time.longValue()) {
				// A change counts as clearing the field (bNull) only when both the new value and
				// the new string are null or empty strings.
				if ((newValue != null && (!(newValue instanceof String) || !newValue.equals(""))) ||
					(newString != null && (!(newString instanceof String) || !newString.equals("")))) {
				    timeUpdated.bNull = false;
				} else {
				    timeUpdated.bNull = true;
				}
				timeUpdated.time = Long.valueOf(time);
				timeUpdated.user = userName;
				timeUpdated.bFromRenrevik = bFromRenrevik;
				timeUpdated.bFromRenrevikSuccessful = successfulUpdates.contains(fieldID);
			    }
			}
		    }
		}

		// The reporter set earlier is replaced only while it still equals the integration user's
		// name.
		if (reportedValue != null) {
		    RenrevikServiceImpl.RenrevikMessage currentReporterValue = message.f_GetChild("reporter");
		    if (currentReporterValue.m_Value.equals(integrationUserName)) {
			currentReporterValue.m_Value = reportedValue;
		    }
		}
	    }
	    RenrevikServiceImpl.RenrevikMessage lasteUpdatedMessage = message.f_CreateChild("lastupdated");
	    for (Map.Entry<String, UpdatedInfo> entry : lastUpdated.entrySet()) {
		boolean bValid = true;
		CustomField customField = customFieldManager.getCustomFieldObject(entry.getKey());
		if (customField != null) {
		    RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());
		    if (safeGet(customFieldType) instanceof CascadingSelectCFType ||
			    safeGet(customFieldType) instanceof MultiSelectCFType ||
			    safeGet(customFieldType) instanceof SelectCFType) {
			// Skip select-type fields whose last change set a value but which are empty now.
			if (!entry.getValue().bNull &&
				issue.getCustomFieldValue(customField) == null)
			    bValid = false;
		    }
		}

		if (bValid) {
		    RenrevikServiceImpl.RenrevikMessage child = lasteUpdatedMessage.f_CreateChild(entry.getKey());
		    child.f_SetValue("time", entry.getValue().time.toString());
		    child.f_SetValue("user", entry.getValue().user);
		    if (entry.getValue().bFromRenrevik)
			child.f_SetValue("renrevik", "1");
		    if (entry.getValue().bFromRenrevikSuccessful)
			child.f_SetValue("success", "1");
		}
	    }
	}
	return message;
    }

    public RenrevikVersionSpecificImp  versionSpecific;
    public Map<String, Set<String>> m_CalculatedFieldDependencies;
    /**
     * Creates the column set for a field when it is first needed. Adding the same column twice has
     * no effect. m_CalculatedFieldDependencies must already be set.
     */
    void addCalculatedDependency(String field, String column) {
	Set<String> columns = m_CalculatedFieldDependencies.get(field);
	if (columns == null) {
	    columns = new TreeSet<String>();
	    m_CalculatedFieldDependencies.put(field, columns);
	}
	columns.add(column);
    }
    /**
     * Registers the dependency under both the given field key and the name returned by
     * getFieldName.
     */
    void addDefaultCalculatedDependency(String field, String column) {
	addCalculatedDependency(field, column);
	addCalculatedDependency(versionSpecific.getFieldName(field), column);
    }
}
