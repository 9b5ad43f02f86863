/*
 * Checks that, with the host's jira.version set to 10.0.0, a select column made through the server
 * stub reads back on an issue as the id of its chosen option.
 */
package se.renrevik.stubs;

import static org.junit.Assert.*;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;

import se.renrevik.stubs.jira.MemApplicationProperties;
import se.renrevik.stubs.server.RenrevikServerStub;

public class SelectHandlingTest extends HostTestBase
{
	@Test
	public void selectValuesAreReadAsOptionsFromJiraTenOn() throws Exception
	{
		ComponentAccessor.getComponent(MemApplicationProperties.class).setString("jira.version", "10.0.0");
		// The old connection is replaced so that the new login happens after the version is set.
		server.close();
		server = new RenrevikServerStub(host.servletUrl(), "admin", "admin", "renrevik-users");
		server.listenerGUID = "jira10";
		assertEquals(";connected", server.login());
		String select = value(server.call("createColumns", "columns.s.name=Pick", "columns.s.preferredfield=", "columns.s.fieldtype=select",
			"columns.s.searchtype=selectsearcher", "columns.s.renderer="), "return.columns.s");
		String red = value(server.call("populateDropDown", "column=" + select, "defaultValue=", "values.numEntries=1", "values.0.renrevikID=1",
			"values.0.jiraName=Red"), "return.0.id");
		String created = host.command("create ALPHA Bug \"Picked\"");
		// The issue key is the text of the host's reply from index 8 up to the first '.'.
		String key = created.substring(8, created.indexOf('.'));
		host.command("set " + key + " Pick Red");
		// The expected value is the option id that populateDropDown returned, not the text Red.
		assertEquals(red, value(server.call("getIssue", "taskID=" + key, "historyStartTime=-1"), "return.issue." + select));
	}
}
