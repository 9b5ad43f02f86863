/*
 * Checks the plugin's listing and settings calls against the seeded stub host: projects, issue
 * types, workflows, resolutions, components, versions, users, groups, filters and custom fields,
 * plus the connection spam call and the integration settings. Some tests first add data through
 * stub managers or console commands, then send a request with server.call and compare the answer
 * by dotted paths. entry finds an element of a numbered list by its id child, and field creates
 * custom fields for the searchable-fields test.
 */
package se.renrevik.stubs;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.project.version.Version;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.stubs.jira.MemCustomFieldManager;
import se.renrevik.stubs.jira.MemGreenHopper;
import se.renrevik.stubs.jira.MemSearchRequestManager;
import se.renrevik.stubs.jira.MemVersionManager;
import se.renrevik.stubs.jira.VersionImpl;

public class ReadCallsTest extends HostTestBase
{
	/** The child of a numbered list whose "id" is the given one, or null. */
	private static RenrevikMessage entry(RenrevikMessage list, String id)
	{
		// Walks the children in map order and compares each one's id child value; a child without
		// an id child compares against null and never matches.
		for (RenrevikMessage child : list.m_Children.values())
			if (id.equals(child.m_Children.containsKey("id") ? child.m_Children.get("id").m_Value : null))
				return child;
		return null;
	}

	private static CustomField field(String name, String type, List<JiraContextNode> contexts)
	{
		// The type key is SYSTEM plus a short name such as "select"; contexts set the scheme's
		// projects, and singletonList(null) is passed as the issue type list.
		MemCustomFieldManager manager = ComponentAccessor.getComponent(MemCustomFieldManager.class);
		return manager.createCustomField(name, null, manager.getCustomFieldType(MemCustomFieldManager.SYSTEM + type), null, contexts, Collections.singletonList(null));
	}

	@Test
	public void spamConnectionSendsAllTestMessagesBeforeItsReply() throws Exception
	{
		// spamConnection queues 100000 unasked messages before its reply; the counter difference
		// checks that number, and the drain keeps the last "test" message, whose child 99999 holds
		// the final text.
		long before = server.unaskedCount();
		assertEquals("response;spamConnection", server.call("spamConnection").m_Value);
		assertEquals(100000, server.unaskedCount() - before);
		RenrevikMessage last = null;
		for (RenrevikMessage m; (m = server.unasked.poll()) != null;)
			if ("test".equals(m.m_Value))
				last = m;
		assertEquals("Testing!!!!!!!!!!", value(last, "99999"));
	}

	@Test
	public void integrationSettingsAreStoredAndReadBack() throws Exception
	{
		// Settings start empty, and the second set replaces the first; the reply's baseURL must
		// prefix the servlet URL.
		assertEquals("", value(server.call("getIntegrationSettings"), "return.settings"));
		server.call("setIntegrationSettings", "settings=first");
		assertEquals("response;setIntegrationSettings", server.call("setIntegrationSettings", "settings=<settings a=\"1\"/>").m_Value);
		RenrevikMessage answer = server.call("getIntegrationSettings");
		assertEquals("<settings a=\"1\"/>", value(answer, "return.settings"));
		assertTrue(host.servletUrl().startsWith(value(answer, "return.baseURL") + "/plugins/servlet"));
	}

	@Test
	public void projectsNoSchemesListsBrowsableProjects() throws Exception
	{
		RenrevikMessage answer = server.call("getProjectsNoSchemes");
		// Two projects are listed, and ALPHA has id 10000, the same id used as a context in the
		// searchable-fields test.
		assertEquals("2", value(answer, "return.numEntries"));
		RenrevikMessage alpha = entry(answer.m_Children.get("return"), "10000");
		assertEquals("ALPHA", value(alpha, "key"));
		assertEquals("Alpha", value(alpha, "name"));
		assertEquals("admin", value(alpha, "lead"));
		assertEquals("http://alpha.example.com", value(alpha, "url"));
		assertEquals("The first project.", value(alpha, "description"));
	}

	@Test
	public void issueTypesOfProjectWithWorkflowAndNoneForUnknownKey() throws Exception
	{
		// ALPHA has three issue types, id 5 being the sub-task on Renrevik Workflow. An unknown
		// key gives zero entries, whereas getComponents fails on one.
		RenrevikMessage answer = server.call("getIssueTypes", "projectKey=ALPHA");
		assertEquals("3", value(answer, "return.numEntries"));
		RenrevikMessage subTask = entry(answer.m_Children.get("return"), "5");
		assertEquals("Sub-task", value(subTask, "name"));
		assertEquals("true", value(subTask, "issubtask"));
		assertEquals("Renrevik Workflow", value(subTask, "workflow"));

		assertEquals("0", value(server.call("getIssueTypes", "projectKey=NOPE"), "return.numEntries"));
	}

	@Test
	public void workflowsWithSchemesActionsAndStatuses() throws Exception
	{
		RenrevikMessage answer = server.call("getWorkflows");
		// Answers are keyed by workflow name, and linkedStatuses by status id, here 3 for In
		// Progress at sequence 2.
		String w = "return.Renrevik Workflow.";
		assertEquals("Renrevik Workflow Scheme", value(answer, w + "schemes.10000.name"));
		assertEquals("ALPHA;BETA", value(answer, w + "schemes.10000.projects"));
		assertEquals("0", value(answer, w + "schemes.10000.issueTypes"));
		assertEquals("5", value(answer, w + "allActions.numEntries"));
		assertEquals("Start Progress", value(answer, w + "allActions.0"));
		assertEquals("In Progress", value(answer, w + "linkedStatuses.3.name"));
		assertEquals("2", value(answer, w + "linkedStatuses.3.sequence"));
	}

	@Test
	public void resolutionsAndComponents() throws Exception
	{
		assertEquals("Fixed", value(server.call("getResolutions"), "return.1.name"));

		// The console adds Mobile to ALPHA, after which the project lists three components; an
		// unknown key makes the call answer exceptionEncountered.
		assertTrue(host.command("addcomponent ALPHA Mobile").contains("Mobile"));
		RenrevikMessage components = server.call("getComponents", "projectKey=ALPHA");
		assertTrue(components.m_Children.get("return").m_Children.values().stream().anyMatch(c -> "Mobile".equals(c.m_Value)));
		assertEquals(3, components.m_Children.get("return").m_Children.size());

		assertEquals("exceptionEncountered", server.call("getComponents", "projectKey=NOPE").m_Value);
	}

	@Test
	public void versionsWithStateDatesMasterAndRenrevikTags() throws Exception
	{
		// The first BETA version gets both Sprint and Release tags, is archived and released, and
		// gets GreenHopper start and end dates. The second has only a Sprint tag, is archived and
		// is made the first one's child through the master association.
		host.command("addversion BETA 2.0");
		host.command("addversion BETA 2.1");
		MemVersionManager versions = ComponentAccessor.getComponent(MemVersionManager.class);
		Version tagged = versions.getVersions(10001L).get(0), plain = versions.getVersions(10001L).get(1);
		((VersionImpl) tagged).setDescription("Sprint RenrevikSprint (#4,-7), RenrevikRelease (#3,42)");
		versions.archiveVersion(tagged, true);
		versions.releaseVersion(tagged, true);
		((VersionImpl) plain).setDescription("RenrevikSprint (#5,-9)");
		versions.archiveVersion(plain, true);
		MemGreenHopper greenHopper = ComponentAccessor.getComponent(MemGreenHopper.class);
		MemGreenHopper.Configuration config = (MemGreenHopper.Configuration) greenHopper.getConfiguration(tagged.getProjectObject());
		config.setVersionStartDate(tagged, new Date(1000000000000L));
		config.setVersionEndDate(tagged, new Date(1001000000000L));
		config.save();
		MemGreenHopper.Associations masters = greenHopper.getVersionAssociations(10001L);
		masters.setMaster(plain.getId(), tagged.getId());
		masters.save();

		RenrevikMessage answer = server.call("getVersions", "projectKey=BETA");
		// archived reads 0 while archivedReal is 1, and dates are in seconds (1000000000000 ms
		// becomes 1000000000). The Release tag wins, giving renrevikDB 3 and renrevikID 42, while
		// the plain version takes -9 from its Sprint tag and the tagged one as parent.
		String t = "return." + tagged.getId() + ".", p = "return." + plain.getId() + ".";
		assertEquals("2.0", value(answer, "return." + tagged.getId()));
		assertEquals("0", value(answer, t + "archived"));
		assertEquals("1", value(answer, t + "archivedReal"));
		assertEquals("1", value(answer, t + "released"));
		assertEquals("1000000000", value(answer, t + "startDate"));
		assertEquals("1001000000", value(answer, t + "endDate"));
		assertEquals("3", value(answer, t + "renrevikDB"));
		assertEquals("42", value(answer, t + "renrevikID"));
		assertEquals(tagged.getId().toString(), value(answer, p + "parent"));
		assertEquals("0", value(answer, p + "archived"));
		assertEquals("-9", value(answer, p + "renrevikID"));

		// The seeded ALPHA version gives its release date in whole seconds, startDate 0 and no
		// renrevikDB because it has no tag.
		RenrevikMessage alpha = server.call("getVersions", "projectKey=ALPHA");
		Version seeded = versions.getVersions(10000L).get(0);
		assertEquals(Long.toString(seeded.getReleaseDate().getTime() / 1000), value(alpha, "return." + seeded.getId() + ".releaseDate"));
		assertEquals("0", value(alpha, "return." + seeded.getId() + ".startDate"));
		assertNull(value(alpha, "return." + seeded.getId() + ".renrevikDB"));
	}

	@Test
	public void assignableUsersOfProject() throws Exception
	{
		RenrevikMessage answer = server.call("getAssignableUsersForProject", "projectKey=ALPHA");
		assertEquals("2", value(answer, "return.numEntries"));
		RenrevikMessage users = answer.m_Children.get("return");
		RenrevikMessage jdoe = users.m_Children.values().stream().filter(u -> "jdoe".equals(value(u, "name"))).findFirst().get();
		assertEquals("Jane Doe", value(jdoe, "fullname"));
		assertEquals("jdoe@example.com", value(jdoe, "email"));
	}

	@Test
	public void groupsAreMergedEachMemberOnce() throws Exception
	{
		// The name is echoed unchanged; the groups are split on ";" with spaces allowed, members
		// of both appear once with admin first, and the unknown group adds no one.
		RenrevikMessage answer = server.call("getGroup", "name=jira-users; renrevik-plugin-users;nope");
		assertEquals("jira-users; renrevik-plugin-users;nope", value(answer, "return.name"));
		assertEquals("2", value(answer, "return.users.numEntries"));
		assertEquals("admin", value(answer, "return.users.0.name"));
		assertEquals("Administrator", value(answer, "return.users.0.fullname"));
		assertEquals("jdoe@example.com", value(answer, "return.users.1.email"));

		assertEquals("0", value(server.call("getGroup", "name=nope"), "return.users.numEntries"));
	}

	@Test
	public void filtersBySearchTextAcrossPages() throws Exception
	{
		// An empty search lists every filter keyed by id, and "Alpha" matches only 10000; all 250
		// added "Paged" filters come back in one answer.
		RenrevikMessage all = server.call("getFilters", "search=");
		assertEquals("Alpha issues", value(all, "return.10000.name"));
		assertEquals("Beta issues", value(all, "return.10001.name"));
		assertEquals(Collections.singleton("10000"), server.call("getFilters", "search=Alpha").m_Children.get("return").m_Children.keySet());

		MemSearchRequestManager filters = ComponentAccessor.getComponent(MemSearchRequestManager.class);
		for (int i = 0; i < 250; i++)
			filters.addFilter(null, "Paged " + i, "admin", "project = BETA");
		RenrevikMessage paged = server.call("getFilters", "search=Paged");
		assertEquals(250, paged.m_Children.get("return").m_Children.size());
	}

	@Test
	public void customFieldsListTheFields() throws Exception
	{
		RenrevikMessage answer = server.call("getCustomFields");
		// Finds "Renrevik internal" by name, checks its id, then checks that the answer holds one
		// entry per custom field.
		RenrevikMessage internal = answer.m_Children.get("return").m_Children.values().stream().filter(f -> "Renrevik internal".equals(value(f, "name"))).findFirst().get();
		assertEquals(ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjectByName("Renrevik internal").getId(), value(internal, "id"));
		assertEquals(ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects().size(), answer.m_Children.get("return").m_Children.size());
	}

	@Test
	public void searchableFieldsWithTypesDropListsDefaultsAndArchivedCompanions() throws Exception
	{
		// Severity is limited to ALPHA (context 10000) with Low and High options and High as
		// default, and a second, empty default scheme is added. Area gets Europe with child
		// Sweden, Target is a version field, and Start defaults to now.
		List<JiraContextNode> alphaOnly = Collections.singletonList(() -> 10000L);
		CustomField select = field("Severity", "select", alphaOnly);
		FieldConfig selectConfig = select.getConfigurationSchemes().get(0).getOneAndOnlyConfig();
		OptionsManager options = ComponentAccessor.getComponent(OptionsManager.class);
		options.createOption(selectConfig, null, 1L, "Low");
		Option high = options.createOption(selectConfig, null, 2L, "High");
		select.getCustomFieldType().setDefaultValue(selectConfig, high);
		ComponentAccessor.getComponent(FieldConfigSchemeManager.class).createDefaultScheme(select, new ArrayList<JiraContextNode>());
		CustomField cascading = field("Area", "cascadingselect", new ArrayList<JiraContextNode>());
		FieldConfig cascadingConfig = cascading.getConfigurationSchemes().get(0).getOneAndOnlyConfig();
		Option parent = options.createOption(cascadingConfig, null, 1L, "Europe");
		options.createOption(cascadingConfig, parent.getOptionId(), 1L, "Sweden");
		CustomField version = field("Target", "version", new ArrayList<JiraContextNode>());
		CustomField date = field("Start", "datepicker", new ArrayList<JiraContextNode>());
		date.getCustomFieldType().setDefaultValue(date.getConfigurationSchemes().get(0).getOneAndOnlyConfig(), DatePickerConverter.USE_NOW_DATE);

		RenrevikMessage list = server.call("getAllSearchableFields").m_Children.get("return");
		// numEntries counts every other child of the list.
		assertEquals(Integer.toString(list.m_Children.size() - 1), value(list, "numEntries"));
		// priority has five items and resolution item 1 is Won't Fix; fix versions get an archived
		// companion of type multiversion. The listed system fields are left out, as are custom
		// fields whose names start with Renrevik.
		assertEquals("5", value(entry(list, "priority"), "dropListItems.numEntries"));
		assertEquals("Won't Fix", value(entry(list, "resolution"), "dropListItems.1.name"));
		assertEquals("Archived Fix Version/s", value(entry(list, "fixVersionsArchived"), "name"));
		assertEquals("com.atlassian.jira.plugin.system.customfieldtypes:multiversion", value(entry(list, "fixVersionsArchived"), "type"));
		for (String left : Arrays.asList("project", "issuetype", "comment", "updated", "worklog"))
			assertNull(left, entry(list, left));
		for (CustomField mapped : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects())
			if (mapped.getName().startsWith("Renrevik"))
				assertNull(mapped.getName(), entry(list, mapped.getId()));

		// Severity's schemes appear in order: first ALPHA's, with both options and the High
		// default, then the default scheme, with no projects and no items.
		RenrevikMessage s = entry(list, select.getId());
		assertEquals("com.atlassian.jira.plugin.system.customfieldtypes:select", value(s, "type"));
		assertEquals("2", value(s, "schemes.numEntries"));
		assertEquals("ALPHA", value(s, "schemes.0.projects"));
		assertEquals("High", value(s, "schemes.0.dropListItems.1.name"));
		assertEquals(high.getOptionId().toString(), value(s, "schemes.0.dropListItems.1.id"));
		assertEquals("High", value(s, "schemes.0.defaultValue"));
		assertEquals("", value(s, "schemes.1.projects"));
		assertEquals("0", value(s, "schemes.1.dropListItems.numEntries"));

		// Cascading children appear under dropListSubItems of their parent item.
		RenrevikMessage c = entry(list, cascading.getId());
		assertEquals("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", value(c, "type"));
		assertEquals("Sweden", value(c, "schemes.0.dropListItems.0.dropListSubItems.0.name"));

		assertEquals("com.atlassian.jira.plugin.system.customfieldtypes:version", value(entry(list, version.getId()), "type"));
		// A version custom field also gets a companion entry "<id>Archived" named "Archived
		// <name>".
		assertEquals("Archived Target", value(entry(list, version.getId() + "Archived"), "name"));

		RenrevikMessage d = entry(list, date.getId());
		assertEquals("com.atlassian.jira.plugin.system.customfieldtypes:datepicker", value(d, "type"));
		// The now-date default is reported as the string form of USE_NOW_DATE.
		assertEquals(DatePickerConverter.USE_NOW_DATE.toString(), value(d, "schemes.0.defaultValue"));
	}
}
