// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import se.renrevik.stubs.jira.MemApplicationProperties;
import se.renrevik.stubs.jira.MemAttachmentManager;
import se.renrevik.stubs.jira.MemCustomFieldManager;
import se.renrevik.stubs.jira.MemFieldLayoutManager;
import se.renrevik.stubs.jira.MemPluginAccessor;
import se.renrevik.stubs.jira.MemProjectComponentManager;
import se.renrevik.stubs.jira.Seed;

/**
 * Starts the in-memory Jira with the plugin: components from the registry, the seed, the plugin descriptor, the
 * servlet on Jetty, and a console of what a Jira user does. In tests: start(port), servletUrl(), command(line), stop().
 */
public class JiraHost
{
	private static final String COMPONENT_PACKAGE = "se.renrevik.stubs.jira";

	private final Server server;
	private final String servletUrl;
	private final List<Object> pluginComponents = new ArrayList<Object>();
	private boolean stopped;

	public static void main(String[] args) throws Exception
	{
		JiraHost host = start(Integer.getInteger("jira.port", 2990));
		System.out.println("Servlet: " + host.servletUrl());
		System.out.println("Type help for the commands.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; !host.stopped && (line = in.readLine()) != null;)
			System.out.print(host.command(line));
		host.stop();
	}

	/** Builds the Jira, starts the plugin and serves its servlet on 127.0.0.1:port (0 = any free port). */
	public static JiraHost start(int port) throws Exception
	{
		return new JiraHost(port);
	}

	public String servletUrl()
	{
		return servletUrl;
	}

	private JiraHost(int port) throws Exception
	{
		ComponentAccessor.clear();
		for (Class<?> c : componentClasses())
			ComponentAccessor.register(c.getConstructor().newInstance());
		MemCustomFieldManager customFields = ComponentAccessor.getComponent(MemCustomFieldManager.class);
		customFields.addBuiltIns();

		// What Jira takes from the plugin descriptor
		Document doc;
		try (InputStream in = resource("atlassian-plugin.xml"))
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		Element root = doc.getDocumentElement();
		String pluginKey = root.getAttribute("key");
		ComponentAccessor.getComponent(MemPluginAccessor.class).addPlugin(pluginKey, text(root, "version"));
		// Of the plugin descriptor, this host reads only the customfield-type, jira-renderer,
		// component and servlet elements, plus the plugin key and version. Jira itself also loads
		// the other module types a descriptor can declare, such as web items and REST resources;
		// this host ignores those, so a plugin module of another type is never built or served
		// here.
		for (Element e : elements(root, "customfield-type"))
			customFields.addCustomFieldType(pluginKey + ":" + e.getAttribute("key"), (CustomFieldType) create(Class.forName(e.getAttribute("class"))));
		for (Element e : elements(root, "jira-renderer"))
			ComponentAccessor.getComponent(MemFieldLayoutManager.class).addRenderer((JiraRendererPlugin) create(Class.forName(e.getAttribute("class"))));

		try (Reader seed = new InputStreamReader(resource("jira-seed.txt"), StandardCharsets.UTF_8))
		{
			Seed.load(seed);
		}

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		try
		{
			connector.open();
			String baseUrl = "http://localhost:" + connector.getLocalPort();
			ComponentAccessor.getComponent(MemApplicationProperties.class).setString("jira.baseurl", baseUrl);

			// The plugin's components, by constructor injection, then started
			List<String> classes = new ArrayList<String>();
			for (Element e : elements(root, "component"))
				classes.add(e.getAttribute("class"));
			// Only the first servlet element is served, whereas Jira serves each servlet module a
			// plugin declares. The servlet's class is added after every component, so it is built
			// last and ends up at the end of pluginComponents, which is where the ServletHolder
			// below takes it from. As a servlet here, it is also built by the same most-parameters
			// constructor injection as the components.
			Element servletElement = elements(root, "servlet").get(0);
			classes.add(servletElement.getAttribute("class"));
			for (String name : classes)
			{
				Object component = create(Class.forName(name));
				ComponentAccessor.register(component);
				pluginComponents.add(component);
			}
			for (Object component : pluginComponents)
				if (component instanceof InitializingBean)
					((InitializingBean) component).afterPropertiesSet();

			String pattern = "/plugins/servlet" + text(servletElement, "url-pattern");
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
			context.setContextPath("/");
			context.addServlet(new ServletHolder((Servlet) pluginComponents.get(pluginComponents.size() - 1)), pattern);
			server.setHandler(context);
			server.start();
			servletUrl = baseUrl + pattern.replaceAll("/\\*$", "");
		}
		catch (Exception e)
		{
			server.stop();
			throw e;
		}
	}

	/** Calls destroy on the plugin's components and stops Jetty. */
	public synchronized void stop() throws Exception
	{
		if (stopped)
			return;
		stopped = true;
		for (int i = pluginComponents.size() - 1; i >= 0; i--)
			if (pluginComponents.get(i) instanceof DisposableBean)
				((DisposableBean) pluginComponents.get(i)).destroy();
		server.stop();
	}

	private static InputStream resource(String name)
	{
		InputStream in = JiraHost.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
			throw new IllegalStateException("Resource " + name + " is not on the class path");
		return in;
	}

	private static List<Element> elements(Element parent, String tag)
	{
		List<Element> out = new ArrayList<Element>();
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
			out.add((Element) list.item(i));
		return out;
	}

	private static String text(Element parent, String tag)
	{
		List<Element> found = elements(parent, tag);
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	/** Every public Mem* class with a no-arg constructor in the component package, by name. */
	private static List<Class<?>> componentClasses() throws Exception
	{
		String path = COMPONENT_PACKAGE.replace('.', '/');
		URL url = JiraHost.class.getClassLoader().getResource(path);
		TreeSet<String> names = new TreeSet<String>();
		if (url.getProtocol().equals("jar"))
		{
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			connection.setUseCaches(false);
			try (JarFile jar = connection.getJarFile())
			{
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
				{
					String name = e.nextElement().getName();
					if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0)
						names.add(name.substring(path.length() + 1));
				}
			}
		}
		else
			for (String name : new File(url.toURI()).list())
				names.add(name);
		List<Class<?>> out = new ArrayList<Class<?>>();
		for (String name : names)
			if (name.startsWith("Mem") && name.endsWith(".class") && name.indexOf('$') < 0)
			{
				Class<?> c = Class.forName(COMPONENT_PACKAGE + "." + name.substring(0, name.length() - 6));
				if (Modifier.isPublic(c.getModifiers()) && !Modifier.isAbstract(c.getModifiers()) && !c.isInterface())
					out.add(c);
			}
		return out;
	}

	/** Constructor injection: the public constructor with the most parameters, each taken from the registry. */
	private static Object create(Class<?> c) throws Exception
	{
		Constructor<?> best = null;
		for (Constructor<?> k : c.getConstructors())
			if (best == null || k.getParameterCount() > best.getParameterCount())
				best = k;
		if (best == null)
			throw new IllegalStateException(c.getName() + " has no public constructor");
		Class<?>[] types = best.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			if ((args[i] = ComponentAccessor.getComponent(types[i])) == null)
				throw new IllegalStateException(c.getName() + " needs a " + types[i].getName() + ", which the host does not have");
		return best.newInstance(args);
	}

	// ---- the console

	private String actor = "admin";

	/** Runs one console line and returns what it prints. */
	public synchronized String command(String line)
	{
		List<String> a = words(line);
		if (a.isEmpty())
			return "";
		String previous = actor;
		boolean as = a.size() > 2 && a.get(0).equalsIgnoreCase("as");
		try
		{
			if (as)
			{
				user(a.get(1));
				actor = a.get(1);
				a = a.subList(2, a.size());
			}
			return run(a) + "\n";
		}
		catch (Exception e)
		{
			return "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()) + "\n";
		}
		finally
		{
			if (as)
				actor = previous;
		}
	}

	private static final String HELP = String.join("\n",
		"Commands (quote words with spaces: \"like this\"; the last argument takes the rest of the line):",
		"  create <PROJECT> <issue type> <summary>       create an issue",
		"  set <KEY> <field> [value]                     field: summary, description, environment, assignee, priority or a custom field name; no value clears",
		"  comment <KEY> <text>                          add a comment",
		"  attach <KEY> <file path>                      attach a file",
		"  delete <KEY>                                  delete an issue",
		"  addversion <PROJECT> <name>                   add a version to a project",
		"  addcomponent <PROJECT> <name>                 add a component to a project",
		"  show <KEY>                                    show an issue with its custom fields",
		"  user <name>                                   act as this user from now on (default admin)",
		"  as <user> <command ...>                       run one command as this user",
		"  help | quit");

	private String run(List<String> a) throws Exception
	{
		String cmd = a.get(0).toLowerCase();
		IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
		switch (cmd)
		{
		case "help":
			return HELP;
		case "quit":
		case "exit":
			stop();
			return "Stopped.";
		case "user":
			need(a, 2, "user <name>");
			user(a.get(1));
			actor = a.get(1);
			return "Acting as " + a.get(1) + ".";
		case "create":
		{
			need(a, 4, "create <PROJECT> <issue type> <summary>");
			Project project = project(a.get(1));
			IssueType type = null;
			for (IssueType t : ComponentAccessor.getComponent(IssueTypeSchemeManager.class).getIssueTypesForProject(project))
				if (t.getName().equalsIgnoreCase(a.get(2)) || t.getId().equals(a.get(2)))
					type = t;
			if (type == null)
				throw new IllegalArgumentException("Project " + project.getKey() + " has no issue type " + a.get(2));
			MutableIssue issue = ComponentAccessor.getComponent(IssueFactory.class).getIssue();
			issue.setProjectId(project.getId());
			issue.setIssueTypeId(type.getId());
			issue.setSummary(rest(a, 3));
			issue.setReporter(user(actor).getDirectoryUser());
			Priority priority = ComponentAccessor.getComponent(ConstantsManager.class).getDefaultPriorityObject();
			if (priority != null)
				issue.setPriorityId(priority.getId());
			return "Created " + issueManager.createIssueObject(user(actor).getDirectoryUser(), issue).getKey() + ".";
		}
		case "set":
		{
			need(a, 3, "set <KEY> <field> [value]");
			MutableIssue issue = issue(a.get(1));
			String value = rest(a, 3);
			switch (a.get(2).toLowerCase())
			{
			case "summary": issue.setSummary(value); break;
			case "description": issue.setDescription(value.isEmpty() ? null : value); break;
			case "environment": issue.setEnvironment(value.isEmpty() ? null : value); break;
			case "assignee": issue.setAssignee(value.isEmpty() ? null : user(value).getDirectoryUser()); break;
			case "priority":
				String id = null;
				for (Priority p : ComponentAccessor.getComponent(ConstantsManager.class).getPriorityObjects())
					if (p.getName().equalsIgnoreCase(value) || p.getId().equals(value))
						id = p.getId();
				if (id == null)
					throw new IllegalArgumentException("No priority " + value);
				issue.setPriorityId(id);
				break;
			default:
				CustomField field = customField(a.get(2));
				issue.setCustomFieldValue(field, customValue(field, issue, value));
			}
			issueManager.updateIssue(user(actor).getDirectoryUser(), issue, EventDispatchOption.ISSUE_UPDATED, false);
			return "Updated " + issue.getKey() + ".";
		}
		case "comment":
		{
			need(a, 3, "comment <KEY> <text>");
			MutableIssue issue = issue(a.get(1));
			Comment comment = ComponentAccessor.getComponent(CommentManager.class).create(issue, user(actor), rest(a, 2), true);
			return "Comment " + comment.getId() + " added to " + issue.getKey() + ".";
		}
		case "attach":
		{
			need(a, 3, "attach <KEY> <file path>");
			MutableIssue issue = issue(a.get(1));
			File file = new File(rest(a, 2));
			if (!file.isFile())
				throw new IllegalArgumentException("No file " + file);
			Attachment attachment = ComponentAccessor.getComponent(MemAttachmentManager.class).attach(issue, file, actor);
			return "Attached " + attachment.getFilename() + " (" + attachment.getFilesize() + " bytes) to " + issue.getKey() + ".";
		}
		case "delete":
		{
			need(a, 2, "delete <KEY>");
			MutableIssue issue = issue(a.get(1));
			issueManager.deleteIssue(user(actor).getDirectoryUser(), issue, EventDispatchOption.ISSUE_DELETED, false);
			return "Deleted " + issue.getKey() + ".";
		}
		case "addversion":
		{
			need(a, 3, "addversion <PROJECT> <name>");
			Project project = project(a.get(1));
			Version version = ComponentAccessor.getComponent(VersionManager.class).createVersion(rest(a, 2), null, null, project.getId(), null);
			return "Version " + version.getName() + " (" + version.getId() + ") added to " + project.getKey() + ".";
		}
		case "addcomponent":
		{
			need(a, 3, "addcomponent <PROJECT> <name>");
			Project project = project(a.get(1));
			ProjectComponent component = ComponentAccessor.getComponent(MemProjectComponentManager.class).create(rest(a, 2), null, null, 0, project.getId());
			return "Component " + component.getName() + " (" + component.getId() + ") added to " + project.getKey() + ".";
		}
		case "show":
			need(a, 2, "show <KEY>");
			return show(issue(a.get(1)));
		default:
			throw new IllegalArgumentException("Unknown command " + a.get(0) + " (try help)");
		}
	}

	private String show(Issue issue)
	{
		StringBuilder b = new StringBuilder();
		b.append(issue.getKey()).append(" (id ").append(issue.getId()).append(")\n");
		line(b, "Project", issue.getProjectObject().getKey());
		line(b, "Type", issue.getIssueTypeObject() == null ? null : issue.getIssueTypeObject().getName());
		line(b, "Summary", issue.getSummary());
		line(b, "Status", issue.getStatusObject() == null ? null : issue.getStatusObject().getName());
		line(b, "Priority", issue.getPriorityObject() == null ? null : issue.getPriorityObject().getName());
		line(b, "Resolution", issue.getResolutionObject() == null ? null : issue.getResolutionObject().getName());
		line(b, "Reporter", issue.getReporterUser() == null ? null : issue.getReporterUser().getName());
		line(b, "Assignee", issue.getAssigneeUser() == null ? null : issue.getAssigneeUser().getName());
		line(b, "Description", issue.getDescription());
		line(b, "Environment", issue.getEnvironment());
		line(b, "Components", plain(issue.getComponentObjects()));
		line(b, "Affects versions", plain(issue.getAffectedVersions()));
		line(b, "Fix versions", plain(issue.getFixVersions()));
		line(b, "Due", plain(issue.getDueDate()));
		line(b, "Original estimate", plain(issue.getOriginalEstimate()));
		line(b, "Remaining estimate", plain(issue.getEstimate()));
		line(b, "Time spent", plain(issue.getTimeSpent()));
		line(b, "Created", plain(issue.getCreated()));
		line(b, "Updated", plain(issue.getUpdated()));
		if (issue.getParentObject() != null)
			line(b, "Parent", issue.getParentObject().getKey());
		FieldLayoutManager layouts = ComponentAccessor.getComponent(FieldLayoutManager.class);
		for (CustomField field : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects(issue))
		{
			Object value = issue.getCustomFieldValue(field);
			if (value == null)
				continue;
			String text = plain(value);
			FieldLayoutItem item = layouts.getFieldLayout().getFieldLayoutItem(field.getId());
			JiraRendererPlugin renderer = item == null ? null : ComponentAccessor.getComponent(MemFieldLayoutManager.class).getRenderer(item.getRendererType());
			line(b, field.getName(), renderer == null ? text : renderer.render(text, null));
		}
		for (Comment c : ComponentAccessor.getComponent(CommentManager.class).getComments(issue))
			b.append("Comment ").append(c.getId()).append(" by ").append(c.getAuthorApplicationUser() == null ? "?" : c.getAuthorApplicationUser().getName())
				.append(" (").append(plain(c.getCreated())).append("): ").append(c.getBody()).append('\n');
		for (Attachment at : issue.getAttachments() == null ? new ArrayList<Attachment>() : issue.getAttachments())
			b.append("Attachment ").append(at.getId()).append(": ").append(at.getFilename()).append(" (").append(at.getFilesize()).append(" bytes)\n");
		return b.toString().trim();
	}

	private static void line(StringBuilder b, String name, String value)
	{
		if (value != null && !value.isEmpty())
			b.append(name).append(": ").append(value).append('\n');
	}

	/** A value as plain text: options by value, versions/components/projects by name, lists comma separated. */
	private static String plain(Object v)
	{
		if (v == null)
			return null;
		if (v instanceof Map)
		{
			Map<?, ?> m = (Map<?, ?>) v; // cascading select: parent under null, child under "1"
			return m.get("1") == null ? plain(m.get(null)) : plain(m.get(null)) + " - " + plain(m.get("1"));
		}
		if (v instanceof Collection)
		{
			List<String> parts = new ArrayList<String>();
			for (Object o : (Collection<?>) v)
				parts.add(plain(o));
			return String.join(", ", parts);
		}
		if (v instanceof Option)
			return ((Option) v).getValue();
		if (v instanceof Version)
			return ((Version) v).getName();
		if (v instanceof ProjectComponent)
			return ((ProjectComponent) v).getName();
		if (v instanceof Project)
			return ((Project) v).getKey();
		if (v instanceof ApplicationUser)
			return ((ApplicationUser) v).getName();
		if (v instanceof User)
			return ((User) v).getName();
		if (v instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) v);
		return v.toString();
	}

	/** A console value for a custom field: number, date, date-time, select, multi-select (comma separated) or text. */
	private static Object customValue(CustomField field, Issue issue, String value) throws Exception
	{
		if (value.isEmpty())
			return null;
		CustomFieldType type = field.getCustomFieldType();
		if (type instanceof NumberCFType)
			return Double.valueOf(value);
		if (type instanceof DateCFType || type instanceof DateTimeCFType)
			return new Timestamp(new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(value).getTime());
		if (type instanceof SelectCFType || type instanceof MultiSelectCFType)
		{
			List<Option> options = new ArrayList<Option>();
			for (String part : type instanceof SelectCFType ? new String[] { value } : value.split("\\s*,\\s*"))
			{
				Option found = null;
				for (Option o : ComponentAccessor.getComponent(OptionsManager.class).getOptions(field.getRelevantConfig(issue)))
					if (o.getValue().equalsIgnoreCase(part))
						found = o;
				if (found == null)
					throw new IllegalArgumentException(field.getName() + " has no option " + part);
				options.add(found);
			}
			return type instanceof SelectCFType ? options.get(0) : options;
		}
		return value;
	}

	private static CustomField customField(String name)
	{
		for (CustomField f : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects())
			if (f.getName().equalsIgnoreCase(name) || f.getId().equalsIgnoreCase(name))
				return f;
		throw new IllegalArgumentException("No field " + name);
	}

	private static ApplicationUser user(String name)
	{
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(name);
		if (user == null)
			throw new IllegalArgumentException("No user " + name);
		return user;
	}

	private static Project project(String key)
	{
		Project project = ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKey(key);
		if (project == null)
			throw new IllegalArgumentException("No project " + key);
		return project;
	}

	private static MutableIssue issue(String key)
	{
		MutableIssue issue = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(key);
		if (issue == null)
			throw new IllegalArgumentException("No issue " + key);
		return issue;
	}

	private static void need(List<String> a, int n, String usage)
	{
		if (a.size() < n)
			throw new IllegalArgumentException("Usage: " + usage);
	}

	private static String rest(List<String> a, int from)
	{
		return from >= a.size() ? "" : String.join(" ", a.subList(from, a.size()));
	}

	/** Splits on blanks; "double quotes" keep blanks inside a word. */
	private static List<String> words(String line)
	{
		List<String> out = new ArrayList<String>();
		StringBuilder w = null;
		boolean quoted = false;
		for (char c : line.trim().toCharArray())
		{
			if (c == '"')
			{
				quoted = !quoted;
				if (w == null)
					w = new StringBuilder();
			}
			else if (Character.isWhitespace(c) && !quoted)
			{
				if (w != null)
					out.add(w.toString());
				w = null;
			}
			else
				(w == null ? (w = new StringBuilder()) : w).append(c);
		}
		if (w != null)
			out.add(w.toString());
		return out;
	}
}
