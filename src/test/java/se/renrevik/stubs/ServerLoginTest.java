package se.renrevik.stubs;

import static org.junit.Assert.*;

import org.junit.Test;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.stubs.server.RenrevikServerStub;

public class ServerLoginTest extends HostTestBase
{
	private static String login(String user, String password, String groups, String version) throws Exception
	{
		RenrevikServerStub other = new RenrevikServerStub(host.servletUrl(), user, password, groups, null, 77, true, version);
		try
		{
			return other.login();
		}
		finally
		{
			other.close();
		}
	}

	@Test
	public void loginConnectsAndPingIsAnswered() throws Exception
	{
		assertEquals("response;ping", server.call("ping").m_Value);
	}

	@Test
	public void loginRefusesWrongPasswordVersionAndNonMember() throws Exception
	{
		assertTrue(login("admin", "wrong", "renrevik-users", null).contains("InvalidUserNameOrPassword"));
		assertTrue(login("admin", "admin", "renrevik-users", "0.0.1").contains("JiraPluginVersionMismatch"));
		assertTrue(login("jdoe", "jdoe", "renrevik-users", null).contains("UserNotMemberPlugin"));
	}

	@Test
	public void unknownFunctionComesBackAsException() throws Exception
	{
		RenrevikMessage answer = server.call("noSuchFunction");
		assertEquals("exceptionEncountered", answer.m_Value);
		assertNotNull(answer.m_Children.get("message"));
	}

	@Test
	public void stackDumpNeedsValidUser() throws Exception
	{
		assertTrue(RenrevikServerStub.stackDump(host.servletUrl(), "admin", "admin", "renrevik-users").contains("AllThreads"));
		assertTrue(RenrevikServerStub.stackDump(host.servletUrl(), "admin", "wrong", "renrevik-users").contains("InvalidUserNameOrPassword"));
	}

	@Test
	public void secondLoginWithSameListenerFromAnotherAddressIsRefused() throws Exception
	{
		RenrevikServerStub other = new RenrevikServerStub(host.servletUrl(), "admin", "admin", "renrevik-users", null, 78, false, null);
		other.addressUsed = "127.0.0.2:1";
		try
		{
			assertTrue(other.login().contains("CannotConfigureDifferentUrls"));
		}
		finally
		{
			other.close();
		}
	}
}
