/*
 * Exercises the plugin's issue calls end to end against the stub host: creating, updating, reading
 * and deleting issues, attachments, issue mappings, sync listing, full-update cleanup and
 * available actions. A one-time setup creates one custom field per row of KINDS, fills its
 * drop-down, cascading and default values, and keeps the returned ids in static fields that later
 * tests read through cf and the option fields. Requests are built as key=value strings by small
 * helpers and sent with server.call. Answers are checked by dotted paths, and most writes are
 * confirmed by a fresh getIssue.
 */
package se.renrevik.stubs;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Base64;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.stubs.jira.Seed;

public class IssueSyncTest extends HostTestBase
{
	/**
	 * Renrevik host key under which create, update and mapping calls record ids; it reappears
	 * inside getIssue paths such as renrevikIDs.<HOST>.7.
	 */
	static final String HOST = "renrevik://srv:50256/db";
	/**
	 * Each row is {short kind, field type, search type}; the short kind becomes the
	 * columns.<kind>.* parameter prefix and the key for cf, so a new row adds a column and makes
	 * cf(kind) resolve to its field id.
	 */
	static final String[][] KINDS = { { "text", "textfield", "textsearcher" }, { "area", "textarea", "textsearcher" }, { "url", "url", "exacttextsearcher" },
		{ "number", "float", "numberrange" }, { "date", "datepicker", "daterange" }, { "datetime", "datetime", "datetimerange" },
		{ "select", "select", "selectsearcher" }, { "multi", "multiselect", "multiselectsearcher" }, { "cascading", "cascadingselect", "cascadingselectsearcher" },
		{ "version", "multiversion", "versionsearcher" }, { "project", "project", "projectsearcher" } };
	/**
	 * Answer of createColumns; cf reads field ids from it, so it must be set before any cf call.
	 */
	static RenrevikMessage columns;
	/**
	 * Option ids as strings: red from the single select, multiRed and multiGreen from the
	 * multiselect, europe and sweden the cascading parent and child.
	 */
	static String red, multiRed, multiGreen, europe, sweden;

	/**
	 * Maps a short kind to the custom field id returned under return.columns.<kind>; for example,
	 * cf("select") reads return.columns.select.
	 */
	static String cf(String kind)
	{
		return value(columns, "return.columns." + kind);
	}

	/**
	 * For each of the 11 kinds this adds five parameters (name "Col <kind>", empty preferred field
	 * and renderer, and the row's two types), so p holds 55 strings.
	 */
	@BeforeClass
	public static void createColumns() throws Exception
	{
		List<String> p = new ArrayList<>();
		for (String[] k : KINDS)
			p.addAll(Arrays.asList("columns." + k[0] + ".name=Col " + k[0], "columns." + k[0] + ".preferredfield=", "columns." + k[0] + ".fieldtype=" + k[1],
				"columns." + k[0] + ".searchtype=" + k[2], "columns." + k[0] + ".renderer="));
		columns = server.call("createColumns", p.toArray(new String[0]));
		// When i=0 the select column is filled, and when i=1 the multi column, each with Red
		// (renrevikID 1) and Green (2). ids[0] gets the select Red and ids[1] the multi Red.
		// ids[2] is written on both passes, so it ends up holding the multi Green.
		String[] ids = new String[3];
		for (int i = 0; i < 2; i++)
		{
			RenrevikMessage drop = server.call("populateDropDown", "column=" + cf(i == 0 ? "select" : "multi"), "defaultValue=", "values.numEntries=2",
				"values.0.renrevikID=1", "values.0.jiraName=Red", "values.1.renrevikID=2", "values.1.jiraName=Green");
			ids[i] = value(drop, "return.0.id");
			ids[2] = value(drop, "return.1.id");
		}
		red = ids[0];
		multiRed = ids[1];
		multiGreen = ids[2];
		// The cascading options and the area default are set through Jira's own managers rather
		// than a plugin call; each edits the only config of the field's first scheme.
		CustomFieldManager fields = ComponentAccessor.getComponent(CustomFieldManager.class);
		FieldConfig config = fields.getCustomFieldObject(cf("cascading")).getConfigurationSchemes().get(0).getOneAndOnlyConfig();
		OptionsManager options = ComponentAccessor.getComponent(OptionsManager.class);
		// europe is a top-level option (parent null); sweden's parent is europe parsed back to a
		// Long, which makes it europe's child.
		europe = options.createOption(config, null, 1L, "Europe").getOptionId().toString();
		sweden = options.createOption(config, Long.valueOf(europe), 1L, "Sweden").getOptionId().toString();
		CustomField area = fields.getCustomFieldObject(cf("area"));
		// createIssueSetsFieldsCustomFieldsDefaultsMappingAndComments relies on this default,
		// since it sends no value for the area field.
		area.getCustomFieldType().setDefaultValue(area.getConfigurationSchemes().get(0).getOneAndOnlyConfig(), "Default text");
		columns = server.call("createColumns", p.toArray(new String[0])); // again, so the plugin's option cache holds the cascading options
	}

	/**
	 * Base parameters for an issue coming from Renrevik: project ALPHA with issue type 1, creator
	 * jdoe, Renrevik project 7 and summary "From Renrevik <id>"; the extra "issue.*" entries are
	 * appended after them.
	 */
	private static RenrevikMessage create(int renrevikID, String... extra) throws Exception
	{
		List<String> p = new ArrayList<>(Arrays.asList("renrevikHost=" + HOST, "issue.renrevikID=" + renrevikID, "issue.renrevikProjectID=7",
			"issue.createdBy=jdoe", "issue.renrevikOriginates=1", "issue.projectissuetype=ALPHA;1", "issue.summary=From Renrevik " + renrevikID));
		p.addAll(Arrays.asList(extra));
		return server.call("createIssue", p.toArray(new String[0]));
	}

	/**
	 * Prefixes each entry with "updates.", so callers pass "peruser.<user>.<field>=…", "global.*"
	 * or "comments.*" and the request carries them under updates.
	 */
	private static RenrevikMessage update(String key, String... updates) throws Exception
	{
		List<String> p = new ArrayList<>(Arrays.asList("taskID=" + key, "renrevikHost=" + HOST));
		for (String u : updates)
			p.add("updates." + u);
		return server.call("updateIssue", p.toArray(new String[0]));
	}

	/**
	 * Returns the node at return.issue when return is "1" and null otherwise, so tests can check
	 * deleted or unknown keys with assertNull; -1 is passed where history is not examined.
	 */
	private static RenrevikMessage issue(String key, long historyStartTime) throws Exception
	{
		RenrevikMessage answer = server.call("getIssue", "taskID=" + key, "historyStartTime=" + historyStartTime);
		return "1".equals(value(answer, "return")) ? answer.m_Children.get("return").m_Children.get("issue") : null;
	}

	/** Creates an issue from the host console as a Jira user would. */
	private static String jiraIssue(String project) throws Exception
	{
		// Takes the key from the console reply "Created <key>."; assertTrue fails the test when
		// the reply lacks it.
		Matcher m = Pattern.compile("Created (\\S+)\\.").matcher(host.command("create " + project + " Bug \"Made in Jira\""));
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Name of the first child under path, in key order; tests use it to learn generated comment
	 * and attachment keys.
	 */
	private static String firstChild(RenrevikMessage message, String path)
	{
		return node(message, path).m_Children.firstKey();
	}

	@Test
	public void createIssueSetsFieldsCustomFieldsDefaultsMappingAndComments() throws Exception
	{
		// Sends every standard field, one value for each custom field kind except area, and a
		// comment keyed RENREVIK-5; priority is left empty.
		RenrevikMessage answer = create(1, "issue.description=Desc", "issue.environment=Env", "issue.assignee=admin;jdoe", "issue.reporter=jdoe", "issue.priority=",
			"issue.resolution=1", "issue.duedate=1900000000", "issue.timeoriginalestimate=2", "issue.components=10000", "issue.versions=10000", "issue.fixVersions=10000",
			"issue." + cf("text") + "=Hello", "issue." + cf("url") + "=example.com", "issue." + cf("number") + "=2.5", "issue." + cf("date") + "=1700000000",
			"issue." + cf("datetime") + "=1700000100", "issue." + cf("select") + "=" + red, "issue." + cf("multi") + "=" + multiRed + ";" + multiGreen,
			"issue." + cf("cascading") + "=" + europe + ";" + sweden, "issue." + cf("version") + "=10000", "issue." + cf("project") + "=10001",
			"issue.comments.RENREVIK-5.body=Hello there", "issue.comments.RENREVIK-5.author=jdoe", "issue.comments.RENREVIK-5.date=1700000000");
		String key = value(answer, "return.key");
		assertEquals("ALPHA", value(answer, "return.project"));
		assertTrue(answer.m_Children.get("return").m_Children.get("errors").m_Children.isEmpty());
		// The comment entry is named "<Renrevik number>;<Jira id>", e.g. "5;…" for RENREVIK-5, so
		// substring(2) below leaves the Jira comment id.
		String comment = firstChild(answer, "return.comments");
		assertTrue(comment, comment.startsWith("5;"));

		RenrevikMessage issue = issue(key, -1);
		String[][] expected = { { "summary", "From Renrevik 1" }, { "description", "Desc" }, { "environment", "Env" }, { "assignee", "admin;jdoe" },
			{ "reporter", "jdoe" }, { "priority", "3" }, { "resolution", "1" }, { "duedate", "1900000000" }, { "timeoriginalestimate", "2.0" },
			{ "timeestimate", "2.0" }, { "components", "10000" }, { "versions", "10000" }, { "fixVersions", "10000" }, { cf("text"), "Hello" },
			{ cf("url"), "http://example.com" }, { cf("number"), "2.5" }, { cf("date"), "1700000000" }, { cf("datetime"), "1700000100" }, { cf("select"), red },
			{ cf("multi"), multiRed + ";" + multiGreen }, { cf("cascading"), europe + ";" + sweden }, { cf("version"), "10000" }, { cf("project"), "10001" },
			{ cf("area"), "Default text" }, { "renrevikIDs." + HOST + ".7", "1" }, { "renrevikOldIDs." + HOST + ".7", "1" },
			{ "comments." + comment.substring(2) + ".body", "Hello there" } };
		for (String[] e : expected)
			assertEquals(e[0], e[1], value(issue, e[0]));
	}

	@Test
	public void createIssueReportsUnknownUserAndComponentButStillCreates() throws Exception
	{
		// An unknown reporter and component come back as errors at <field>.<field>.translationID,
		// yet the issue is still created, as the summary check shows.
		RenrevikMessage answer = create(2, "issue.reporter=nobody", "issue.components=999");
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchUser", value(answer, "return.errors.reporter.reporter.translationID"));
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchComponent", value(answer, "return.errors.components.components.translationID"));
		assertEquals("From Renrevik 2", value(issue(value(answer, "return.key"), -1), "summary"));
	}

	@Test
	public void updateIssueChangesFieldsPerUserLogsTimeMovesStatusParentMappingAndComments() throws Exception
	{
		// Creates an issue with one comment and a Jira-side parent, then reads the comment's Jira
		// key so it can be edited.
		String key = value(create(3, "issue.comments.RENREVIK-1.body=First"), "return.key");
		String parent = jiraIssue("ALPHA");
		String first = firstChild(issue(key, -1), "comments");
		// All of jdoe's changes succeed, while admin's priority 99 fails on its own, so errors are
		// reported per user. The global entries move the mapping to Renrevik project 8 with id 42.
		RenrevikMessage answer = update(key, "peruser.JIRA-jdoe.summary=Changed", "peruser.JIRA-jdoe.timespent=1.5", "peruser.JIRA-jdoe.status=In Progress",
			"peruser.JIRA-jdoe.parentIssue=" + parent, "peruser.JIRA-jdoe.projectissuetype=ALPHA;3", "peruser.JIRA-admin.priority=99",
			"global.renrevikID=42", "global.renrevikProjectID=8", "global.renrevikOriginates=0",
			"comments." + first + ".body=First edited", "comments.RENREVIK-2.body=Second", "comments.RENREVIK-2.author=admin");
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchPriority", value(answer, "return.errors.JIRA-admin.priority.priority.translationID"));
		assertNull(value(answer, "return.errors.JIRA-jdoe"));
		// The new comment RENREVIK-2 comes back as "2;<Jira id>"; only the Jira id is kept.
		String second = firstChild(answer, "return.comments");
		assertTrue(second, second.startsWith("2;"));
		second = second.substring(2);

		RenrevikMessage issue = issue(key, -1);
		// priority stays "3" because admin's change was rejected.
		String[][] expected = { { "summary", "Changed" }, { "timespent", "1.5" }, { "status", "In Progress" }, { "parentIssue", parent },
			{ "projectissuetype", "ALPHA;3" }, { "priority", "3" }, { "renrevikIDs." + HOST + ".8", "42" }, { "renrevikOldIDs." + HOST + ".8", "42" },
			{ "comments." + first + ".body", "First edited" }, { "comments." + second + ".body", "Second" } };
		for (String[] e : expected)
			assertEquals(e[0], e[1], value(issue, e[0]));

		// timespent 1 replaces 1.5 and reads back as "1.0". An empty parentIssue detaches the
		// issue, and remainingcomments lists the comment keys to keep, so the first comment is
		// removed.
		update(key, "peruser.JIRA-jdoe.timespent=1", "peruser.JIRA-jdoe.parentIssue=", "remainingcomments=" + second);
		issue = issue(key, -1);
		assertEquals("1.0", value(issue, "timespent"));
		assertNull(value(issue, "parentIssue"));
		assertEquals(Arrays.asList(second), new ArrayList<>(issue.m_Children.get("comments").m_Children.keySet()));
	}

	@Test
	public void estimatesVersionsComponentsAndIssueTypesAreValidated() throws Exception
	{
		// Traced: timeestimate 3 with no original estimate gives an original of 3.0. Then
		// timeestimate 1 with an empty original still leaves 3.0. An empty timeestimate finally
		// clears the original.
		String key = value(create(4, "issue.components=10000"), "return.key");
		update(key, "peruser.JIRA-jdoe.timeestimate=3");
		assertEquals("3.0", value(issue(key, -1), "timeoriginalestimate"));
		update(key, "peruser.JIRA-jdoe.timeestimate=1", "peruser.JIRA-jdoe.timeoriginalestimate=");
		assertEquals("3.0", value(issue(key, -1), "timeoriginalestimate"));
		update(key, "peruser.JIRA-jdoe.timeestimate=");
		assertNull(value(issue(key, -1), "timeoriginalestimate"));

		// Adds version 2.0 to BETA and keeps the number in parentheses from the console reply as
		// its id.
		String betaVersion = host.command("addversion BETA 2.0").replaceAll("(?s).*\\((\\d+)\\).*", "$1");
		// Each value is wrong for ALPHA in its own way: a BETA version, an unknown fix version,
		// components outside the project, and issue type 5, which ReadCallsTest lists as the
		// Sub-task type.
		RenrevikMessage answer = update(key, "peruser.JIRA-jdoe.versions=" + betaVersion, "peruser.JIRA-jdoe.fixVersions=999",
			"peruser.JIRA-jdoe.components=10001;10002", "peruser.JIRA-jdoe.projectissuetype=ALPHA;5");
		String prefix = "NLocalize/NClient/NGui/NJiraIntegration/NMessages/";
		String[][] expected = { { "versions", "VersionNotValidForProject" }, { "fixVersions", "NoSuchVersion" }, { "components", "ComponentNotValidForProject" },
			{ "projectissuetype", "CannotSetSubTask" } };
		for (String[] e : expected)
			assertEquals(e[0], prefix + e[1], value(answer, "return.errors.JIRA-jdoe." + e[0] + "." + e[0] + ".translationID"));
		// The rejected changes leave the stored components and issue type as they were.
		RenrevikMessage issue = issue(key, -1);
		assertEquals("10000", value(issue, "components"));
		assertEquals("ALPHA;1", value(issue, "projectissuetype"));
	}

	@Test
	public void deleteIssueDeletesOnlyIssuesNotCreatedInJira() throws Exception
	{
		// deleteIssue answers "1" for a plugin-created issue, a Jira-created one and an unknown
		// key alike; the reads after it show that only the first is removed.
		String key = value(create(5), "return.key");
		String jira = jiraIssue("ALPHA");
		assertEquals("1", value(server.call("deleteIssue", "taskID=" + key), "return"));
		assertEquals("1", value(server.call("deleteIssue", "taskID=" + jira), "return"));
		assertEquals("1", value(server.call("deleteIssue", "taskID=ALPHA-999"), "return"));
		assertNull(issue(key, -1));
		assertNotNull(issue(jira, -1));
	}

	@Test
	public void getIssueGivesFieldsCommentsAttachmentsAndWhoChangedWhat() throws Exception
	{
		// Admin sets the description and comment through the console, and the plugin sets the
		// summary for jdoe. lastupdated then records, per field, the user and whether the change
		// came from Renrevik.
		String key = jiraIssue("ALPHA");
		host.command("set " + key + " description \"From Jira\"");
		host.command("comment " + key + " \"Jira comment\"");
		update(key, "peruser.JIRA-jdoe.summary=From Renrevik");
		RenrevikMessage issue = issue(key, 0);
		assertEquals("From Jira", value(issue, "description"));
		assertEquals("Jira comment", value(issue.m_Children.get("comments").m_Children.firstEntry().getValue(), "body"));
		assertNull(value(issue, "lastupdated.description.renrevik"));
		assertEquals("admin", value(issue, "lastupdated.description.user"));
		assertEquals("1", value(issue, "lastupdated.summary.renrevik"));
		assertEquals("1", value(issue, "lastupdated.summary.success"));
		assertEquals("jdoe", value(issue, "lastupdated.summary.user"));
		// A history start later than every change gives an empty lastupdated, and an unknown key
		// answers "0".
		assertTrue(issue(key, Long.MAX_VALUE).m_Children.get("lastupdated").m_Children.isEmpty());
		assertEquals("0", value(server.call("getIssue", "taskID=ALPHA-999", "historyStartTime=0"), "return"));
	}

	@Test
	public void getIssueGivesTheLatestReporterBeforeTheIntegrationUser() throws Exception
	{
		// Adds user bob, who is needed for the reporter sequence below.
		Seed.load(new StringReader("user|bob|bob|Bob|bob@example.com|jira-users"));
		String key = jiraIssue("ALPHA");
		IssueManager issues = ComponentAccessor.getComponent(IssueManager.class);
		// Reporters are set in the order jdoe, admin, bob, admin, with a 5 ms sleep so each change
		// has its own time; getIssue answers bob, the reporter set just before the final change
		// back to admin.
		for (String reporter : new String[] { "jdoe", "admin", "bob", "admin" })
		{
			Thread.sleep(5);
			MutableIssue issue = issues.getIssueObject(key);
			issue.setReporter(ComponentAccessor.getUserManager().getUserByName(reporter).getDirectoryUser());
			// Writes through IssueManager with no user and no event dispatch, outside the plugin.
			issues.updateIssue(null, issue, EventDispatchOption.DO_NOT_DISPATCH, false);
		}
		assertEquals("bob", value(issue(key, 0), "reporter"));
	}

	@Test
	public void attachmentsAreListedAndReadInChunks() throws Exception
	{
		String key = jiraIssue("ALPHA");
		// Writes a UTF-8 temp file and attaches it through the console; the listing is keyed by
		// attachment id.
		Path file = Files.createTempFile("notes", ".txt");
		byte[] content = "Attached from the console".getBytes(StandardCharsets.UTF_8);
		Files.write(file, content);
		host.command("attach " + key + " " + file);
		RenrevikMessage list = server.call("getIssueAttachments", "taskID=" + key);
		String id = firstChild(list, "return");
		assertEquals(file.getFileName().toString(), value(list, "return." + id + ".fileName"));
		assertEquals(Integer.toString(content.length), value(list, "return." + id + ".fileSize"));
		assertTrue(value(issue(key, -1), "attachment").contains("/secure/attachment/" + id + "/"));

		StringBuilder read = new StringBuilder();
		// Reads 10 bytes per call and trims the last length to what is left: the 25-byte text
		// takes startPos 0, 10 and 20 with lengths 10, 10 and 5.
		for (int pos = 0; pos < content.length; pos += 10)
		{
			RenrevikMessage chunk = server.call("getIssueAttachmentData", "taskID=" + key, "attachmentID=" + id, "startPos=" + pos,
				"length=" + Math.min(10, content.length - pos), "fileSize=" + content.length);
			// Each chunk is Base64-decoded and turned into text on its own, so chunk boundaries
			// must fall between characters; this single-byte ASCII text ensures that.
			read.append(new String(Base64.getDecoder().decode(value(chunk, "return.data")), StandardCharsets.UTF_8));
		}
		assertEquals(new String(content, StandardCharsets.UTF_8), read.toString());
		// Asking for the attachment id under a different issue returns the not-found translation
		// id in return.
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraIssueOrAttachmentNotFound", value(server.call("getIssueAttachmentData",
			"taskID=" + jiraIssue("ALPHA"), "attachmentID=" + id, "startPos=0", "length=1", "fileSize=1"), "return"));
	}

	@Test
	public void issueMappingsAreAddedAndRemoved() throws Exception
	{
		String key = jiraIssue("ALPHA");
		// taskID, fullHost and projectID identify a mapping, so removeIssueMapping gets only the
		// first three entries through copyOf(mapping, 3).
		String[] mapping = { "taskID=" + key, "fullHost=" + HOST, "projectID=9", "renrevikID=77", "renrevikOriginates=0" };
		assertEquals("1", value(server.call("addIssueMapping", mapping), "return"));
		assertEquals("77", value(issue(key, -1), "renrevikIDs." + HOST + ".9"));
		assertEquals("1", value(server.call("removeIssueMapping", Arrays.copyOf(mapping, 3)), "return"));
		RenrevikMessage issue = issue(key, -1);
		// Removal clears renrevikIDs for the host but keeps the id under renrevikOldIDs; removing
		// on an unknown key answers "0".
		assertNull(value(issue, "renrevikIDs." + HOST));
		assertEquals("77", value(issue, "renrevikOldIDs." + HOST + ".9"));
		assertEquals("0", value(server.call("removeIssueMapping", "taskID=ALPHA-999", "fullHost=" + HOST, "projectID=9"), "return"));
	}

	/**
	 * Configures the Renrevik server link for project ALPHA, filter 10000 and the sync host; max
	 * and min become maxissues and minissues, and tests pass -1 where a limit is not exercised.
	 */
	private static void integration(String projectID, int max, int min) throws Exception
	{
		server.call("setRenrevikServer", "configuration.host=srv", "configuration.port=50256", "configuration.filterid=10000", "configuration.projectid=" + projectID,
			"configuration.databaseguid=guid", "configuration.jiraprojects=ALPHA", "configuration.maxissues=" + max, "configuration.minissues=" + min,
			"configuration.fullhansofthost=renrevik://sync");
	}

	/**
	 * Asks for sync issues while telling the plugin about one already known Jira key, mapped to
	 * Renrevik id 55.
	 */
	private static RenrevikMessage sync(String projectID, String knownKey) throws Exception
	{
		return server.call("getIssuesForSync", "fullHost=renrevik://sync", "projectID=" + projectID, "renrevikServerName=srv", "projectName=P",
			"jiraIDs.numEntries=1", "jiraIDs.0=" + knownKey, "renrevikIDs.0=55");
	}

	@Test
	public void getIssuesForSyncListsFilterIssuesAndKnownOnesOutside() throws Exception
	{
		// alpha is mapped to the sync host with id 31. beta lies in BETA, outside the configured
		// projects, and is known only through the request.
		String alpha = jiraIssue("ALPHA");
		server.call("addIssueMapping", "taskID=" + alpha, "fullHost=renrevik://sync", "projectID=3", "renrevikID=31", "renrevikOriginates=0");
		String beta = jiraIssue("BETA");
		integration("3", -1, -1);
		RenrevikMessage answer = sync("3", beta);
		int n = Integer.parseInt(value(answer, "return.numEntries"));
		boolean foundAlpha = false;
		// Every entry but the last is an ALPHA filter hit, and alpha must report taskID 31 and
		// createdInJira 1. The known BETA issue comes last, with passedFilter 0 and the 55 sent
		// in.
		for (int i = 0; i < n - 1; i++)
		{
			assertTrue(value(answer, "return." + i + ".issueKey").startsWith("ALPHA-"));
			if (value(answer, "return." + i + ".issueKey").equals(alpha))
				foundAlpha = value(answer, "return." + i + ".taskID").equals("31") && value(answer, "return." + i + ".createdInJira").equals("1");
		}
		assertTrue(foundAlpha);
		assertEquals(beta, value(answer, "return." + (n - 1) + ".issueKey"));
		assertEquals("55", value(answer, "return." + (n - 1) + ".taskID"));
		assertEquals("0", value(answer, "return." + (n - 1) + ".passedFilter"));

		// With maxissues 1 the answer has two entries. minissues 1000 makes the call fail with
		// exceptionEncountered, and so does asking for project 4 instead of the configured 3.
		integration("3", 1, -1);
		assertEquals("2", value(sync("3", beta), "return.numEntries"));
		integration("3", -1, 1000);
		assertEquals("exceptionEncountered", sync("3", beta).m_Value);
		assertEquals("exceptionEncountered", sync("4", beta).m_Value);
	}

	@Test
	public void fullUpdateDropsUntouchedMappingsIssuesAndRenrevikVersions() throws Exception
	{
		// kept and orphan come from Renrevik under HOST project 7, jira is mapped under HOST, and
		// skipped is mapped under the host later passed in skipRenrevikServers. The ALPHA version
		// carries a RenrevikRelease tag in its description.
		String kept = value(create(10), "return.key");
		String orphan = value(create(11), "return.key");
		String jira = jiraIssue("ALPHA");
		String skipped = jiraIssue("ALPHA");
		server.call("addIssueMapping", "taskID=" + jira, "fullHost=" + HOST, "projectID=7", "renrevikID=12", "renrevikOriginates=0");
		server.call("addIssueMapping", "taskID=" + skipped, "fullHost=renrevik://skip", "projectID=7", "renrevikID=13", "renrevikOriginates=0");
		VersionManager versions = ComponentAccessor.getComponent(VersionManager.class);
		Version release = versions.createVersion("Old release", null, "RenrevikRelease (#1,5)", 10000L, null);

		// After initFullUpdate only kept is mapped again before deleteOrphanedIssues. So kept
		// keeps a mapping (now 10), orphan is deleted, jira stays but loses its mapping, skipped
		// is untouched and the tagged version is removed.
		assertEquals("1", value(server.call("initFullUpdate"), "return"));
		server.call("addIssueMapping", "taskID=" + kept, "fullHost=" + HOST, "projectID=7", "renrevikID=10", "renrevikOriginates=1");
		server.call("deleteOrphanedIssues", "skipRenrevikServers.numEntries=1", "skipRenrevikServers.0=renrevik://skip");

		assertEquals("10", value(issue(kept, -1), "renrevikIDs." + HOST + ".7"));
		assertNull(issue(orphan, -1));
		assertNull(value(issue(jira, -1), "renrevikIDs." + HOST));
		assertEquals("13", value(issue(skipped, -1), "renrevikIDs.renrevik://skip.7"));
		assertNull(versions.getVersion(release.getId()));
	}

	@Test
	public void availableActionsFollowTheIssueStatus() throws Exception
	{
		String key = jiraIssue("ALPHA");
		// A new ALPHA issue offers three actions, the first being Start Progress with id 4; once
		// the status is Closed, the first action becomes Reopen Issue.
		RenrevikMessage answer = server.call("getAvailableActions", "taskID=" + key);
		assertEquals("3", value(answer, "return.numEntries"));
		assertEquals("Start Progress", value(answer, "return.0.name"));
		assertEquals("4", value(answer, "return.0.id"));
		update(key, "peruser.JIRA-jdoe.status=Closed");
		assertEquals("Reopen Issue", value(server.call("getAvailableActions", "taskID=" + key), "return.0.name"));
	}
}
