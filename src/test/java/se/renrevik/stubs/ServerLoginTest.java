/*
 * Runs the server stub against the host servlet to check login outcomes, ping and error replies,
 * two direct URL commands that need valid credentials, and a lock race during stop. The inherited
 * server is used as it stands. The other tests build a separate stub with their own settings and
 * close it in a finally block, so its socket is released even when an assertion fails.
 */
package se.renrevik.stubs;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;

import se.renrevik.integrations.jira.plugins.RenrevikFunctionImpl;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl;
import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.stubs.server.RenrevikServerStub;

public class ServerLoginTest extends HostTestBase
{
	/**
	 * Returns the login reply of a throwaway stub built with the given credentials, group and
	 * version, which may be null. The stub is closed whether login returns or throws.
	 */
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
		// Each refusal comes back inside the login reply text, not as an exception.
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
	public void delayDeleteOrphanedIssuesNeedsValidUser() throws Exception
	{
		// param4, the password, is kept last so that each request can append a different one.
		String url = host.servletUrl() + "?delayDeleteOrphanedIssues=0&param3=admin&param5=renrevik-users&param4=";
		assertTrue(new String(new URL(url + "wrong").openStream().readAllBytes(), "UTF-8").contains("InvalidUserNameOrPassword"));
		assertTrue(new String(new URL(url + "admin").openStream().readAllBytes(), "UTF-8").contains("now sleeps 0 seconds"));
	}

	/**
	 * Reads a field declared on the object's own runtime class. getDeclaredField does not search
	 * superclasses, so a field that is only inherited throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void peerClosingWhileStopWaitsForTheLockDoesNotHang() throws Exception
	{
		RenrevikServerStub other = new RenrevikServerStub(host.servletUrl(), "admin", "admin", "renrevik-users", null, 79, true, null);
		other.listenerGUID = "{other}";
		try
		{
			assertEquals(";connected", other.login());
			RenrevikServiceImpl servlet = ComponentAccessor.getComponent(RenrevikServiceImpl.class);
			// Takes the most recently added function impl, which the test treats as the one this
			// login created. It then reads that impl's connection lock and incoming thread by
			// reflection.
			RenrevikFunctionImpl impl = servlet.tempFunctionImpls.remove(servlet.tempFunctionImpls.size() - 1);
			Object con = field(impl, "connection");
			ReentrantReadWriteLock lock = (ReentrantReadWriteLock) field(con, "generalProcessingLock");
			Thread incoming = (Thread) field(con, "incomingThread");
			lock.writeLock().lock(); // as a call in progress does
			Thread stopper = new Thread(() -> impl.stop(0));
			stopper.setDaemon(true);
			stopper.start();
			// Polls up to 500 times at 10 ms, about 5 s, until stop() is queued on the write lock
			// held here.
			for (int i = 0; i < 500 && !lock.hasQueuedThread(stopper); i++)
				Thread.sleep(10);
			((Socket) field(other, "socket")).close();
			for (int i = 0; i < 500 && !lock.hasQueuedThread(incoming); i++)
				Thread.sleep(10);
			// Both threads must be waiting before the lock is released, or the race under test did
			// not happen.
			assertTrue(lock.hasQueuedThread(stopper) && lock.hasQueuedThread(incoming));
			lock.writeLock().unlock();
			stopper.join(10000);
			// stop() gets 10 s after the release, and a thread still alive then fails the test.
			assertFalse("stop() hangs", stopper.isAlive());
		}
		finally
		{
			other.close();
		}
	}

	@Test
	public void secondLoginWithSameListenerFromAnotherAddressIsRefused() throws Exception
	{
		RenrevikServerStub other = new RenrevikServerStub(host.servletUrl(), "admin", "admin", "renrevik-users", null, 78, false, null);
		// The login reports a different address from the one in use, so the reply must carry
		// CannotConfigureDifferentUrls.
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
