// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;

/** A custom field searcher. The plugin tells searchers apart by class, so each kind has its own class. */
public class Searcher implements CustomFieldSearcher
{
	public static class Text extends Searcher {}
	public static class ExactText extends Searcher {}
	public static class MultiSelect extends Searcher {}
	public static class Radio extends Searcher {}
	public static class Checkbox extends Searcher {}
	public static class CascadingSelect extends Searcher {}
	public static class DateRange extends Searcher {}
	public static class DateTimeRange extends Searcher {}
	public static class NumberRange extends Searcher {}
	public static class ExactNumber extends Searcher {}
	public static class Project extends Searcher {}
	public static class Version extends Searcher {}

	/** Searcher kinds by the key's part after ':'. */
	static final Map<String, Supplier<Searcher>> KINDS = new LinkedHashMap<String, Supplier<Searcher>>();
	static
	{
		KINDS.put("textsearcher", Text::new);
		KINDS.put("exacttextsearcher", ExactText::new);
		KINDS.put("selectsearcher", MultiSelect::new);
		KINDS.put("multiselectsearcher", MultiSelect::new);
		KINDS.put("radiosearcher", Radio::new);
		KINDS.put("checkboxsearcher", Checkbox::new);
		KINDS.put("cascadingselectsearcher", CascadingSelect::new);
		KINDS.put("daterange", DateRange::new);
		KINDS.put("datetimerange", DateTimeRange::new);
		KINDS.put("numberrange", NumberRange::new);
		KINDS.put("exactnumber", ExactNumber::new);
		KINDS.put("projectsearcher", Project::new);
		KINDS.put("versionsearcher", Version::new);
	}

	private String key;

	public String getKey()
	{
		return key;
	}

	/** Keys of other kinds get this base class. */
	static Searcher forKey(String key)
	{
		Supplier<Searcher> kind = KINDS.get(key.substring(key.indexOf(':') + 1));
		Searcher searcher = kind == null ? new Searcher() : kind.get();
		searcher.key = key;
		return searcher;
	}
}
