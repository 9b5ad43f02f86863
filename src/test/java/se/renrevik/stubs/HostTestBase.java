package se.renrevik.stubs;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.stubs.host.JiraHost;
import se.renrevik.stubs.server.RenrevikServerStub;

/** Starts the Jira host stand-in with the plugin, and logs a Renrevik server stand-in in as admin. */
public abstract class HostTestBase
{
	protected static JiraHost host;
	protected static RenrevikServerStub server;

	@BeforeClass
	public static void startHost() throws Exception
	{
		host = JiraHost.start(0);
		server = new RenrevikServerStub(host.servletUrl(), "admin", "admin", "renrevik-users");
		if (!";connected".equals(server.login()))
			throw new IllegalStateException("login failed");
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		if (server != null)
			server.close();
		host.stop();
	}

	/** The message's descendant at the dotted path, or null. */
	protected static RenrevikMessage node(RenrevikMessage message, String path)
	{
		RenrevikMessage node = message;
		for (String key : path.split("\\."))
		{
			node = node.m_Children.get(key);
			if (node == null)
				return null;
		}
		return node;
	}

	/** The value of the message's descendant at the dotted path, or null. */
	protected static String value(RenrevikMessage message, String path)
	{
		RenrevikMessage node = node(message, path);
		return node == null ? null : node.m_Value;
	}
}
