package se.renrevik.stubs;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.renderer.util.UrlUtil;

import se.renrevik.stubs.host.JiraHost;

public class HostStartTest
{
	private static String get(String url) throws Exception
	{
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		// The body is trimmed so that line breaks around the answer don't affect the comparison.
		return response.body().trim();
	}

	@Test
	public void startCreatesGroupAndLinkProtocolAndServesTheServlet() throws Exception
	{
		JiraHost host = JiraHost.start(0);
		try
		{
			assertNotNull(ComponentAccessor.getComponent(CrowdService.class).getGroupWithAttributes("renrevik-plugin-users"));
			assertTrue(UrlUtil.URL_PROTOCOLS.contains("renrevik://"));

			// A missing or unknown method gets an answer text that begins with ';' rather than a
			// failed request.
			assertEquals(";method needs to be specified", get(host.servletUrl()));
			assertEquals(";Unknown method", get(host.servletUrl() + "?method=foo"));
			// The delayDeleteOrphanedIssues parameter gets its own answer instead of running a
			// method.
			assertEquals("deleteOrphanedIssues now sleeps 2 seconds before returning", get(host.servletUrl() + "?delayDeleteOrphanedIssues=2&param3=admin&param4=admin&param5=renrevik-users"));
		}
		finally
		{
			host.stop();
		}
		// Stopping removes the link protocol again.
		assertFalse(UrlUtil.URL_PROTOCOLS.contains("renrevik://"));
	}
}
