/*
 * Checks the jiraEvents and configChanged messages that the plugin sends to the Renrevik server
 * unasked after changes made on the Jira side. Each test first calls configure, which replaces the
 * integration and empties server.unasked, then changes issues through host.command and waits with
 * next for the resulting message. In the cases here, entry 0 of a jiraEvents message reports the
 * issue's registration (issueCreated, issueDeleted or sendError) and entry 1 a change to it.
 */
package se.renrevik.stubs;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;

public class EventsTest extends HostTestBase
{
	/** Sets the one integration (same key each time, so it replaces the last) and drops what came before. */
	private static void configure(String filterID, int maxIssues, String projects) throws Exception
	{
		assertEquals("response;setRenrevikServer", server.call("setRenrevikServer", "configuration.host=renrevik", "configuration.port=50256",
			"configuration.databaseguid=DB1", "configuration.projectid=7", "configuration.filterid=" + filterID, "configuration.jiraprojects=" + projects,
			"configuration.maxissues=" + maxIssues, "configuration.minissues=0", "configuration.fullhansofthost=renrevik:50256").m_Value);
		// Messages set off by the reconfiguration that arrive within the 300 ms pause are cleared
		// with the rest.
		Thread.sleep(300);
		server.unasked.clear();
	}

	/** The next jiraEvents message, or null when none comes within the time. */
	private static RenrevikMessage next(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Each poll waits for the time left, at least 1 ms, and other kinds of message are
		// skipped. A null from poll at the deadline ends the loop.
		for (RenrevikMessage m; (m = server.unasked.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (m.m_Value.equals("jiraEvents"))
				return m;
		return null;
	}

	private static RenrevikMessage next() throws Exception
	{
		RenrevikMessage m = next(10000);
		assertNotNull("no jiraEvents came", m);
		return m;
	}

	private static String create(String summary)
	{
		String out = host.command("create ALPHA Bug \"" + summary + "\"");
		assertTrue(out, out.startsWith("Created "));
		// For output "Created ALPHA-3." the key runs from index 8, after "Created ", up to the
		// first '.'.
		return out.substring(8, out.indexOf('.'));
	}

	private static void map(String key, String renrevikID) throws Exception
	{
		// Links the issue to renrevikID under host renrevik:50256 and project 7; a return of "1"
		// means the call succeeded.
		assertEquals("1", value(server.call("addIssueMapping", "fullHost=renrevik:50256", "projectID=7", "taskID=" + key, "renrevikID=" + renrevikID, "renrevikOriginates=0"), "return"));
	}

	@Test
	public void jiraSideCreateEditCommentAndDeleteReachTheServer() throws Exception
	{
		// The field id of the new Points column is the name under which changedfields reports it.
		String points = value(server.call("createColumns", "columns.points.name=Points", "columns.points.preferredfield=", "columns.points.fieldtype=float",
			"columns.points.searchtype=exactnumber", "columns.points.renderer="), "return.columns.points");
		configure("10000", 100, "ALPHA");
		String key = create("Event issue");
		RenrevikMessage m = next();
		assertEquals("DB1", value(m, "0.dbGuid"));
		assertEquals("7", value(m, "0.projectID"));
		// 0 here, unlike the changes made by the plugin's own updateIssue in
		// ownUpdateIssueComesBackAsLocalChange.
		assertEquals("0", value(m, "0.localChanges"));
		assertEquals("issueCreated", value(m, "0.issueReg"));
		assertEquals(key, value(m, "0.issueReg.newissueid"));
		assertEquals("1", value(m, "0.issueReg.infilter"));
		assertEquals("1", value(m, "0.issueReg.created"));
		assertEquals("admin", value(m, "0.issueReg.reporter"));
		assertEquals("admin", value(m, "0.issueReg.remoteuser"));
		assertEquals("not synced: no ids", "", value(m, "0.issueReg.renrevikIDs"));

		host.command("set " + key + " description \"New text\"");
		m = next();
		// Later messages repeat the registration in entry 0, now with created 0.
		assertEquals("0", value(m, "0.issueReg.created"));
		assertEquals("issueUpdated", value(m, "1.issueReg"));
		assertEquals("New text", value(m, "1.issueReg.changedfields.description"));

		host.command("set " + key + " Points 3");
		// The float value 3 is reported as "3.0".
		assertEquals("3.0", value(next(), "1.issueReg.changedfields." + points));

		// "as jdoe" runs the command as that user, who then shows up as the comment author.
		host.command("as jdoe comment " + key + " \"Hello\"");
		m = next();
		assertEquals("Hello", value(m, "1.issueReg.comment.body"));
		assertEquals("jdoe", value(m, "1.issueReg.comment.author"));
		assertEquals("new", value(m, "1.issueReg.comment.eventtype"));

		host.command("delete " + key);
		m = next();
		assertEquals("issueDeleted", value(m, "0.issueReg"));
		assertEquals(key, value(m, "0.issueReg.oldissueid"));
	}

	@Test
	public void syncedIssueOutsideTheFilterIsSentWithInFilterZero() throws Exception
	{
		configure("10001", 100, "ALPHA;BETA");
		String key = create("Synced, not in filter");
		// Filter 10001 does not hold the new issue, so creating it sends nothing within a second.
		assertNull(next(1000));
		map(key, "42");
		// The mapping itself is followed by a jiraEvents message, which is taken off the queue
		// here.
		next();
		host.command("set " + key + " summary \"Changed\"");
		RenrevikMessage m = next();
		assertEquals("issueCreated", value(m, "0.issueReg"));
		assertEquals("0", value(m, "0.issueReg.infilter"));
		assertEquals("42", value(m, "0.issueReg.renrevikIDs.renrevik:50256.7"));
		assertEquals("Changed", value(m, "1.issueReg.changedfields.summary"));
	}

	@Test
	public void filterLimitsAndMissingFilterAreReported() throws Exception
	{
		// With filter 99999 each event becomes a sendError naming FilterOrFilterUserNotSet.
		configure("99999", 100, "ALPHA");
		create("No filter");
		RenrevikMessage m = next();
		assertEquals("sendError", value(m, "0.issueReg"));
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/FilterOrFilterUserNotSet", value(m, "0.issueReg.translationID"));

		// With maxIssues 1 the first issue fits. The second exceeds the limit, so a single
		// sendError carrying the limit 1 goes out and issue events are held back. Only when the
		// count is back under the limit is a fullUpdate sent.
		configure("10000", 1, "ALPHA");
		String a = create("First");
		assertEquals("issueCreated", value(next(), "0.issueReg"));
		String b = create("Second, over the limit");
		m = next();
		assertEquals("sendError", value(m, "0.issueReg"));
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/NumberOfIssuesExceedsMax", value(m, "0.issueReg.translationID"));
		assertEquals("1", value(m, "0.issueReg.params.0.value"));
		assertNull("the event of the issue over the limit is dropped", m.m_Children.get("1"));
		create("Third, over the limit");
		assertNull("the error goes out once", next(1500));
		host.command("delete " + b);
		m = next();
		assertEquals("issueDeleted", value(m, "0.issueReg"));
		assertNull("still over the limit", m.m_Children.get("1"));
		host.command("delete " + a);
		m = next();
		assertEquals("issueDeleted", value(m, "0.issueReg"));
		assertEquals("fullUpdate", value(m, "1.issueReg"));
		assertEquals("NLocalize/NClient/NGui/NJiraIntegration/NMessages/FilterBackUnderLimit", value(m, "1.issueReg.translationID"));
	}

	private static RenrevikMessage issuesForSync() throws Exception
	{
		// Both id lists are sent empty.
		return server.call("getIssuesForSync", "fullHost=renrevik:50256", "projectID=7", "renrevikServerName=S", "projectName=P", "jiraIDs.numEntries=0", "renrevikIDs.numEntries=0");
	}

	@Test
	public void fullRebuildUnderTheLimitUnparksAndMissingFilterIsAnError() throws Exception
	{
		configure("99999", 100, "ALPHA");
		RenrevikMessage m = issuesForSync();
		assertEquals("exceptionEncountered", m.m_Value);
		assertTrue(value(m, "message"), value(m, "message").contains("Filter or filter user not set"));

		configure("10000", 100, "ALPHA");
		// The issues the filter already holds are counted, so that a limit of one more lets
		// exactly one new issue fit.
		int n = Integer.parseInt(value(issuesForSync(), "return.numEntries"));
		configure("10000", n + 1, "ALPHA");
		issuesForSync();
		String a = create("At the limit");
		next();
		String b = create("Over the limit, parked");
		assertEquals("sendError", value(next(), "0.issueReg"));
		host.command("delete " + a);
		assertEquals("fullUpdate", value(next(), "1.issueReg"));
		// Syncing again once back under the limit is what lets the parked issue's next change
		// through.
		issuesForSync();
		host.command("set " + b + " summary \"Unparked\"");
		m = next(3000);
		assertNotNull("the event of the issue no longer over the limit is dropped", m);
		assertEquals("Unparked", value(m, "1.issueReg.changedfields.summary"));
	}

	@Test
	public void ownUpdateIssueComesBackAsLocalChange() throws Exception
	{
		configure("10000", 100, "ALPHA");
		String key = create("Local change");
		next();
		// Sets the original estimate through updateIssue. The events this causes are marked
		// localChanges 1 in both entries, and the remaining estimate follows the same value.
		assertEquals("response;updateIssue", server.call("updateIssue", "taskID=" + key, "updates.peruser.JIRA-admin.timeoriginalestimate=1.5").m_Value);
		RenrevikMessage m = next();
		assertEquals("1", value(m, "0.localChanges"));
		assertEquals("1", value(m, "1.localChanges"));
		assertEquals("issueUpdated", value(m, "1.issueReg"));
		assertEquals("1.5", value(m, "1.issueReg.changedfields.timeoriginalestimate"));
		assertEquals("1.5", value(m, "1.issueReg.changedfields.timeestimate"));
	}

	/** The next configChanged message, or null when none comes within the time. */
	private static RenrevikMessage configChanged(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Same loop as next, but waiting for configChanged.
		for (RenrevikMessage m; (m = server.unasked.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (m.m_Value.equals("configChanged"))
				return m;
		return null;
	}

	@Test
	public void configDetectorSendsOneConfigChangedWithItsReasons() throws Exception
	{
		configure("10000", 100, "ALPHA");
		assertEquals("response;startConfigDetector", server.call("startConfigDetector").m_Value);
		assertNull("nothing changed yet", configChanged(2500));
		host.command("addversion ALPHA 2.0");
		RenrevikMessage m = configChanged(10000);
		assertNotNull("no configChanged came", m);
		// Reason0 names the changed project map, and a reason about m_Versions appears elsewhere
		// in the same message.
		assertEquals("ChangePollerState::m_UsedProjects: Map differs", value(m, "Reason0"));
		assertTrue(m.toString(), m.toString().contains("ChangePollerProjectState::m_Versions"));
		host.command("addcomponent ALPHA Mobile");
		// A second change after the first configChanged brings no further message within 2.5
		// seconds.
		assertNull("the detector sends one configChanged", configChanged(2500));
	}
}
