/*
 * Drives the plugin's calls that shape Jira fields, drop-down options and versions, and checks
 * their effect on the Jira components of the test host. Each call goes through server.call as
 * "name=value" strings, and answers are read by dotted paths with value. Results are checked
 * against CustomFieldManager, the application property set, VersionManager and MemGreenHopper's
 * project configuration. The property set holds the column mapping under COLUMN and the option
 * mapping under DROPLIST, each followed by a field id. The host is shared by every test of the
 * class, so each test uses its own column keys.
 */
package se.renrevik.stubs;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;
import com.opensymphony.module.propertyset.PropertySet;
import com.atlassian.jira.config.properties.PropertiesManager;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.stubs.jira.MemGreenHopper;

/** createColumns, the renrevik-renderer, populateDropDown and setMilestones/setSprints/setVersionAssociation. */
public class ColumnsAndVersionsTest extends HostTestBase
{
	/**
	 * Prefix of the two-way column mapping: COLUMN + "JIRA." + field id holds the Renrevik key,
	 * and COLUMN + "Renrevik." + key holds the field id.
	 */
	private static final String COLUMN = "se.renrevik.JIRAIntegrationColumn";
	/**
	 * The field id is appended. A mapping longer than 255 characters continues under the same key
	 * plus ".1".
	 */
	private static final String DROPLIST = "se.renrevik.JIRAIntegrationDropListJIRA.";

	private static PropertySet properties()
	{
		// Tests read the plugin's mappings here and seed an old mapping before a call.
		return ComponentAccessor.getComponent(PropertiesManager.class).getPropertySet();
	}

	/** One column: key, name, field type, searcher, renderer, preferred field, then extra "child=value" words. */
	private static List<String> column(String key, String name, String type, String searcher, String renderer, String preferred, String... extra)
	{
		// The name comes first so that a test can rename a column with p.set(0, ...). The other
		// five fixed children follow, then the extra words.
		List<String> p = new ArrayList<String>(List.of("columns." + key + ".name=" + name, "columns." + key + ".preferredfield=" + preferred,
			"columns." + key + ".fieldtype=" + type, "columns." + key + ".searchtype=" + searcher, "columns." + key + ".renderer=" + renderer));
		for (String e : extra)
			p.add("columns." + key + "." + e);
		return p;
	}

	private static RenrevikMessage createColumns(List<String> params) throws Exception
	{
		// The method name and the parameter array make up the servlet call; the answer comes back
		// as a RenrevikMessage tree.
		return server.call("createColumns", params.toArray(new String[0]));
	}

	/** The field ids that a createColumns answer reports as changed. */
	private static Set<String> changed(RenrevikMessage answer)
	{
		// An empty set means the call neither created nor recreated a field.
		return answer.m_Children.get("return").m_Children.get("changed").m_Children.keySet();
	}

	private static String createColumn(String key, String name, String type, String searcher) throws Exception
	{
		// Renderer and preferred field are left empty, and the field id that the answer maps the
		// key to is returned.
		return value(createColumns(column(key, name, type, searcher, "", "")), "return.columns." + key);
	}

	/** populateDropDown on a column with values "renrevikID=name" and a default value. */
	private static RenrevikMessage populate(String column, String defaultValue, String... values) throws Exception
	{
		List<String> p = new ArrayList<String>(List.of("column=" + column, "defaultValue=" + defaultValue, "values.numEntries=" + values.length));
		for (int i = 0; i < values.length; i++)
		{
			// The split limit of 2 keeps any further '=' inside the option name.
			String[] v = values[i].split("=", 2);
			p.add("values." + i + ".renrevikID=" + v[0]);
			p.add("values." + i + ".jiraName=" + v[1]);
		}
		return server.call("populateDropDown", p.toArray(new String[0]));
	}

	private static Object defaultValue(String fieldId)
	{
		CustomField field = ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObject(fieldId);
		// The default is read from the field's config for a context with a null project and a null
		// issue type.
		return field.getCustomFieldType().getDefaultValue(field.getRelevantConfig(new IssueContextImpl((Long) null, null)));
	}

	/** The option names of a populateDropDown answer, in order. */
	private static List<String> names(RenrevikMessage answer)
	{
		List<String> names = new ArrayList<String>();
		// Entries are numbered from 0 up to return.numEntries minus one.
		for (int i = 0; i < Integer.parseInt(value(answer, "return.numEntries")); i++)
			names.add(value(answer, "return." + i + ".name"));
		return names;
	}

	@Test
	public void createColumnsCreatesThenReusesAndRecreatesFields() throws Exception
	{
		CustomFieldManager fields = ComponentAccessor.getComponent(CustomFieldManager.class);
		List<String> p = column("n1", "Notes", "textfield", "textsearcher", "", "");
		p.addAll(column("d1", "Begins", "datepicker", "daterange", "", "", "isStartDate=1"));
		// Two columns in one call, the date column carrying the extra child isStartDate=1.
		RenrevikMessage answer = createColumns(p);
		String notes = value(answer, "return.columns.n1"), begins = value(answer, "return.columns.d1");
		// Both new fields count as changed on the first call.
		assertEquals(Set.of(notes, begins), changed(answer));
		assertEquals("Notes", fields.getCustomFieldObject(notes).getName());
		// The reverse mapping, from field id back to the Renrevik key, is stored at once.
		assertEquals("n1", properties().getString(COLUMN + "JIRA." + notes));
		// Each answer also names the id of the "Renrevik change sequence" field.
		assertEquals(fields.getCustomFieldObjectByName("Renrevik change sequence").getId(), value(answer, "return.renrevikChangedField"));

		// the same data again: same ids, nothing changed; a new name renames in place
		p.set(0, "columns.n1.name=Remarks");
		answer = createColumns(p);
		assertEquals(List.of(notes, begins), List.of(value(answer, "return.columns.n1"), value(answer, "return.columns.d1")));
		assertEquals(Set.of(), changed(answer));
		assertEquals("Remarks", fields.getCustomFieldObject(notes).getName());

		// another field type: the field is recreated under a new id and reported as changed
		answer = createColumns(column("n1", "Remarks", "textarea", "textsearcher", "", ""));
		String recreated = value(answer, "return.columns.n1");
		assertNotEquals(notes, recreated);
		assertEquals(Set.of(recreated), changed(answer));
		// The old field is deleted and its reverse mapping removed with it.
		assertNull(fields.getCustomFieldObject(notes));
		assertNull(properties().getString(COLUMN + "JIRA." + notes));
	}

	@Test
	public void renrevikRendererRendersTheValueShownByTheConsole() throws Exception
	{
		createColumns(column("r1", "Rendered", "textfield", "textsearcher", "renrevik-renderer", ""));
		// The regex pulls the issue key, such as ALPHA-12, out of the console output.
		String key = host.command("create ALPHA Bug \"Rendered\"").replaceAll("(?s).*(ALPHA-\\d+).*", "$1");
		host.command("set " + key + " Rendered \"a<b & 'c'\"");
		String shown = host.command("show " + key);
		// The renderer shows the value upper-cased with HTML escaping, so "a<b & 'c'" is shown as
		// "A&lt;B &amp; &#39;C&#39;".
		assertTrue(shown, shown.contains("Rendered: A&lt;B &amp; &#39;C&#39;"));
	}

	@Test
	public void preferredFieldHeldByAnotherKeyIsTakenOverOnceARun() throws Exception
	{
		// a field that an earlier run mapped to another Renrevik key
		CustomFieldManager fields = ComponentAccessor.getComponent(CustomFieldManager.class);
		String sys = "com.atlassian.jira.plugin.system.customfieldtypes:";
		// A float field made directly through CustomFieldManager, outside any createColumns call.
		String old = fields.createCustomField("Old size", "", fields.getCustomFieldType(sys + "float"), fields.getCustomFieldSearcher(sys + "exactnumber"),
			new ArrayList<>(), Collections.singletonList(null)).getId();
		// Both directions of the mapping are seeded as if the key oldSize owned the field.
		properties().setString(COLUMN + "Renrevik.oldSize", old);
		properties().setString(COLUMN + "JIRA." + old, "oldSize");

		// Naming the old field as preferred for the key size hands it over: same id, renamed to
		// Size, not counted as changed, reverse mapping now size, and oldSize's forward entry
		// removed.
		RenrevikMessage answer = createColumns(column("size", "Size", "float", "exactnumber", "", old));
		assertEquals(old, value(answer, "return.columns.size"));
		assertEquals(Set.of(), changed(answer));
		assertEquals("Size", fields.getCustomFieldObject(old).getName());
		assertEquals("size", properties().getString(COLUMN + "JIRA." + old));
		assertFalse(properties().exists(COLUMN + "Renrevik.oldSize"));

		// once used in this run, the preferred field is not given to a second key
		assertNotEquals(old, value(createColumns(column("size2", "Size two", "float", "exactnumber", "", old)), "return.columns.size2"));
		// The first key keeps the field.
		assertEquals("size", properties().getString(COLUMN + "JIRA." + old));
	}

	@Test
	public void populateDropDownCreatesRenamesReordersRemovesAndSetsDefaults() throws Exception
	{
		String color = createColumn("color", "Color", "select", "selectsearcher");
		// The default is given by option name, here "Green".
		RenrevikMessage answer = populate(color, "Green", "1=Red", "2=Green", "3=Blue");
		assertEquals(List.of("Red", "Green", "Blue"), names(answer));
		// The option ids are kept to show that later renames and reorders leave them unchanged.
		String greenId = value(answer, "return.1.id"), blueId = value(answer, "return.2.id");
		assertEquals("Green", ((Option) defaultValue(color)).getValue());

		// renamed in place, reordered, removed, default cleared
		answer = populate(color, "", "3=Navy", "2=Green");
		assertEquals(List.of("Navy", "Green"), names(answer));
		// The option first sent as 3=Blue is now named Navy but keeps Blue's id, and it comes
		// before Green because it is sent first.
		assertEquals(List.of(blueId, greenId), List.of(value(answer, "return.0.id"), value(answer, "return.1.id")));
		assertNull(defaultValue(color));
		// Stored as "renrevikID=optionId" pairs joined by commas, 2 before 3 although 3 was sent
		// first; the dropped option 1 is gone.
		assertEquals("2=" + greenId + ",3=" + blueId, properties().getString(DROPLIST + color));

		String tags = createColumn("tags", "Tags", "multiselect", "multiselectsearcher");
		// Multiselect defaults are split on ';'. "zz" matches no option, so only a and c become
		// defaults.
		answer = populate(tags, "a;c;zz", "a=a", "b=b", "c=c");
		assertEquals(List.of("a", "b", "c"), names(answer));
		List<String> defaults = new ArrayList<String>();
		for (Object o : (Collection<?>) defaultValue(tags))
			defaults.add(((Option) o).getValue());
		assertEquals(List.of("a", "c"), defaults);

		String place = createColumn("place", "Place", "cascadingselect", "cascadingselectsearcher");
		// For a cascading select the answer lists the top-level options that were sent.
		assertEquals(List.of("North", "South"), names(populate(place, "", "n=North", "s=South")));

		// An unknown field id gives an exceptionEncountered answer whose message carries that id.
		answer = server.call("populateDropDown", "column=customfield_99999", "defaultValue=", "values.numEntries=0");
		assertEquals("exceptionEncountered", answer.m_Value);
		assertTrue(value(answer, "message"), value(answer, "message").contains("NMessages/FieldNotFound&&&&str////customfield_99999"));
	}

	@Test
	public void removedOptionsAreClearedFromIssues() throws Exception
	{
		String kind = createColumn("kind", "Kind", "select", "selectsearcher");
		String labels = createColumn("labels", "Labels", "multiselect", "multiselectsearcher");
		populate(kind, "", "1=Small", "2=Large");
		populate(labels, "", "x=Ex", "y=Why");
		String key = host.command("create ALPHA Bug \"Has options\"").replaceAll("(?s).*(ALPHA-\\d+).*", "$1");
		// Options are set by name through the console; several names for the multiselect are
		// separated by commas.
		host.command("set " + key + " Kind Small");
		host.command("set " + key + " Labels Ex, Why");
		assertTrue(host.command("show " + key).contains("Kind: Small"));

		// Removing an option clears it from issues. The select loses its value, so "Kind:"
		// vanishes from the output, while the multiselect keeps only Why.
		populate(kind, "", "2=Large");
		populate(labels, "", "y=Why");
		String shown = host.command("show " + key);
		assertFalse(shown, shown.contains("Kind:"));
		assertTrue(shown, shown.contains("Labels: Why") && !shown.contains("Ex"));
	}

	@Test
	public void longDropDownMappingsAreStoredInChunks() throws Exception
	{
		String many = createColumn("many", "Many", "select", "selectsearcher");
		String[] values = new String[20];
		for (int i = 0; i < values.length; i++)
			values[i] = "renrevik-value-" + (100 + i) + "=V" + i;
		RenrevikMessage first = populate(many, "", values);
		// The first chunk is cut at exactly 255 characters, and the two chunks joined give the
		// whole mapping in the order sent.
		String stored = properties().getString(DROPLIST + many) + properties().getString(DROPLIST + many + ".1");
		assertEquals(255, properties().getString(DROPLIST + many).length());
		assertTrue(stored, stored.startsWith("renrevik-value-100=" + value(first, "return.0.id") + ","));
		assertTrue(stored, stored.endsWith(",renrevik-value-119=" + value(first, "return.19.id")));

		// read back from its chunks: the same options are kept
		RenrevikMessage again = populate(many, "", values);
		// Reading the mapping back from both chunks finds the same option for each renrevikID.
		for (int i = 0; i < values.length; i++)
			assertEquals(value(first, "return." + i + ".id"), value(again, "return." + i + ".id"));

		// a short mapping leaves no stale chunk behind
		populate(many, "", values[0]);
		assertFalse(properties().exists(DROPLIST + many + ".1"));
		assertEquals("renrevik-value-100=" + value(first, "return.0.id"), properties().getString(DROPLIST + many));
	}

	/** A version call for one project; each value is space-separated "child=value" words (jiraName follows jiraVersionName). */
	private static RenrevikMessage versions(String function, String column, String project, String... values) throws Exception
	{
		// databaseGUID=12 reappears in version descriptions as "(#12,renrevikID)". The single
		// project key is given as a numbered list with one entry.
		List<String> p = new ArrayList<String>(List.of("column=" + column, "defaultValue=", "databaseGUID=12", "projectKeys.numEntries=1",
			"projectKeys.0=" + project, "values.numEntries=" + values.length));
		for (int i = 0; i < values.length; i++)
			for (String word : values[i].split(" "))
			{
				p.add("values." + i + "." + word);
				// substring(16) skips "jiraVersionName=", which is 16 characters, so jiraName gets
				// the same name.
				if (word.startsWith("jiraVersionName="))
					p.add("values." + i + ".jiraName=" + word.substring(16));
			}
		return server.call(function, p.toArray(new String[0]));
	}

	private static Version version(RenrevikMessage answer, String project, String renrevikID)
	{
		// return.versionMap, by project key and renrevikID, holds the Jira version id.
		return ComponentAccessor.getComponent(VersionManager.class).getVersion(Long.valueOf(value(answer, "return.versionMap." + project + "." + renrevikID)));
	}

	/** The date the plugin makes of Renrevik's seconds (shifted back by the zone offset). */
	private static long time(long seconds)
	{
		// Example: where the offset is +1 hour, 3600000 ms, 1900000000 seconds becomes (1900000000
		// - 3600) * 1000 ms.
		return (seconds - TimeZone.getDefault().getOffset(seconds * 1000) / 1000) * 1000;
	}

	@Test
	public void setMilestonesCreatesThenUpdatesTaggedVersions() throws Exception
	{
		String column = createColumn("milestone", "Milestone", "select", "selectsearcher");
		Project alpha = ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKey("ALPHA");
		VersionManager versionManager = ComponentAccessor.getComponent(VersionManager.class);
		RenrevikMessage answer = versions("setMilestones", column, "ALPHA", "renrevikID=5 jiraVersionName=M1 startDate=1800000000 endDate=1900000000");
		assertEquals("M1", value(answer, "return.0.name"));
		Version m1 = version(answer, "ALPHA", "5");
		// Name, then a description tagged with database GUID and renrevikID, then the project key.
		assertEquals("M1 RenrevikRelease (#12,5) ALPHA", m1.getName() + " " + m1.getDescription() + " " + m1.getProjectObject().getKey());
		// endDate becomes the Jira release date; 389 checks that the project configuration keeps
		// both startDate and endDate.
		assertEquals(time(1900000000), m1.getReleaseDate().getTime());
		ProjectConfiguration config = ComponentAccessor.getComponent(MemGreenHopper.class).getConfiguration(alpha);
		assertEquals(List.of(time(1800000000), time(1900000000)), List.of(config.getVersionStartDate(m1).getTime(), config.getVersionEndDate(m1).getTime()));

		// sent again unchanged: nothing new
		int count = versionManager.getVersions(alpha.getId()).size();
		answer = versions("setMilestones", column, "ALPHA", "renrevikID=5 jiraVersionName=M1 startDate=1800000000 endDate=1900000000");
		// The same renrevikID maps to the same version, and the version count stays the same.
		assertEquals(m1.getId(), version(answer, "ALPHA", "5").getId());
		assertEquals(count, versionManager.getVersions(alpha.getId()).size());

		// renamed, new dates, archived; then unarchived
		versions("setMilestones", column, "ALPHA", "renrevikID=5 jiraVersionName=M1b startDate=1810000000 endDate=1910000000 archived=1");
		Version changed = versionManager.getVersion(m1.getId());
		assertEquals("M1b", changed.getName());
		assertTrue(changed.isArchived());
		assertEquals(time(1910000000), changed.getReleaseDate().getTime());
		assertEquals(time(1810000000), ComponentAccessor.getComponent(MemGreenHopper.class).getConfiguration(alpha).getVersionStartDate(changed).getTime());
		// Sending the version without archived=1 unarchives it, again without adding a version.
		versions("setMilestones", column, "ALPHA", "renrevikID=5 jiraVersionName=M1b startDate=1810000000 endDate=1910000000");
		assertFalse(versionManager.getVersion(m1.getId()).isArchived());
		assertEquals(count, versionManager.getVersions(alpha.getId()).size());
	}

	@Test
	public void setSprintsSetsAndRemovesMasterVersions() throws Exception
	{
		String column = createColumn("sprint", "Sprint", "select", "selectsearcher");
		Project alpha = ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKey("ALPHA");
		// ALPHA's first existing version serves as the master.
		Long master = ComponentAccessor.getComponent(VersionManager.class).getVersions(alpha.getId()).get(0).getId();
		// parents.ALPHA names the master version for the project key ALPHA.
		RenrevikMessage answer = versions("setSprints", column, "ALPHA", "renrevikID=7 jiraVersionName=S1 parents.ALPHA=" + master);
		Version s1 = version(answer, "ALPHA", "7");
		assertEquals("RenrevikSprint (#12,7)", s1.getDescription());
		MemGreenHopper greenHopper = ComponentAccessor.getComponent(MemGreenHopper.class);
		// masters are checked on versions that exist already, so a new version gets its master on the next call
		assertNull(greenHopper.getVersionAssociations(alpha.getId()).getMaster(s1.getId()));
		versions("setSprints", column, "ALPHA", "renrevikID=7 jiraVersionName=S1 parents.ALPHA=" + master);
		assertEquals(master, greenHopper.getVersionAssociations(alpha.getId()).getMaster(s1.getId()));

		// With no parents entry the master association is removed.
		versions("setSprints", column, "ALPHA", "renrevikID=7 jiraVersionName=S1");
		assertNull(greenHopper.getVersionAssociations(alpha.getId()).getMaster(s1.getId()));
	}

	@Test
	public void setVersionAssociationCreatesArchivedReleaseVersions() throws Exception
	{
		String column = createColumn("release", "Release", "select", "selectsearcher");
		// A negative renrevikID is taken as given, and archived=1 makes the new BETA version
		// archived at once.
		RenrevikMessage answer = versions("setVersionAssociation", column, "BETA", "renrevikID=-3 jiraVersionName=Old archived=1");
		Version old = version(answer, "BETA", "-3");
		assertEquals("RenrevikRelease (#12,-3)", old.getDescription());
		assertTrue(old.isArchived());
		assertEquals("BETA", old.getProjectObject().getKey());
	}
}
