// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/**
 * A parsed JQL query and its small evaluator: clauses "field op value" with =, !=, ~, !~, <, <=, >, >=, in, not in,
 * is [not] empty/null; and/or/&&/||, not/!, parentheses; ORDER BY field [asc|desc], ... Fields: key, id, project,
 * issuetype, status, priority, resolution, assignee, reporter, summary, description, environment, text, component,
 * affectedVersion, fixVersion, labels, parent, created, updated, duedate, resolutiondate, cf[N] and custom field names.
 */
public class Jql implements Query
{
	interface Node
	{
		boolean test(Issue issue, User searcher) throws SearchException;
	}

	private final String text;
	private final Node where;
	private final List<String> orderFields = new ArrayList<String>();
	private final List<Boolean> orderAsc = new ArrayList<Boolean>();

	private List<String[]> toks; // {kind, text}: kind "w" word, "s" quoted string, "o" operator
	private int pos;

	private Jql(String text) throws JqlParseException
	{
		this.text = text;
		toks = lex(text);
		Node w = null;
		if (!atOrderBy() && pos < toks.size())
			w = or();
		if (atOrderBy())
		{
			pos += 2;
			do
			{
				orderFields.add(field());
				boolean asc = true;
				if (isWord("asc") || isWord("desc"))
					asc = toks.get(pos++)[1].equalsIgnoreCase("asc");
				orderAsc.add(asc);
			} while (eat(","));
		}
		if (pos < toks.size())
			throw error("unexpected '" + toks.get(pos)[1] + "'");
		where = w;
		toks = null;
	}

	public static Jql parse(String text) throws JqlParseException
	{
		return new Jql(text == null ? "" : text);
	}

	public String getQueryString()
	{
		return text;
	}

	public String toString()
	{
		return text;
	}

	public boolean matches(Issue issue, User searcher) throws SearchException
	{
		return where == null || where.test(issue, searcher);
	}

	/** Sorts by the ORDER BY fields, else by issue id. */
	public void sort(List<Issue> issues)
	{
		Comparator<Issue> cmp = Comparator.comparing(Issue::getId);
		for (int i = orderFields.size() - 1; i >= 0; i--)
		{
			String f = orderFields.get(i);
			boolean asc = orderAsc.get(i);
			Comparator<Issue> byField = (a, b) -> {
				String va = first(a, f), vb = first(b, f);
				if (va == null || vb == null)
					return va == vb ? 0 : va == null ? 1 : -1;
				int c = compare(va, vb);
				return asc ? c : -c;
			};
			cmp = byField.thenComparing(cmp);
		}
		issues.sort(cmp);
	}

	private static String first(Issue issue, String field)
	{
		try
		{
			List<String> v = values(issue, field, null);
			return v.isEmpty() ? null : v.get(0);
		}
		catch (SearchException e)
		{
			return null;
		}
	}

	// ---- parsing

	private static List<String[]> lex(String s) throws JqlParseException
	{
		List<String[]> out = new ArrayList<String[]>();
		int i = 0, n = s.length();
		while (i < n)
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (c == '"' || c == '\'')
			{
				StringBuilder b = new StringBuilder();
				for (i++; i < n && s.charAt(i) != c; i++)
					b.append(s.charAt(i) == '\\' && i + 1 < n ? s.charAt(++i) : s.charAt(i));
				if (i >= n)
					throw new JqlParseException("Unterminated string in: " + s);
				i++;
				out.add(new String[] { "s", b.toString() });
			}
			else if ("()=,~".indexOf(c) >= 0)
				out.add(new String[] { "o", String.valueOf(s.charAt(i++)) });
			else if ("!<>&|".indexOf(c) >= 0)
			{
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("!=") || two.equals("!~") || two.equals("<=") || two.equals(">=") || two.equals("&&") || two.equals("||"))
				{
					out.add(new String[] { "o", two });
					i += 2;
				}
				else if (c == '&' || c == '|')
					throw new JqlParseException("Unexpected '" + c + "' in: " + s);
				else
					out.add(new String[] { "o", String.valueOf(s.charAt(i++)) });
			}
			else
			{
				int start = i;
				while (i < n && !Character.isWhitespace(s.charAt(i)) && "()=,~\"'!<>&|".indexOf(s.charAt(i)) < 0)
					i++;
				out.add(new String[] { "w", s.substring(start, i) });
			}
		}
		return out;
	}

	private JqlParseException error(String what)
	{
		return new JqlParseException("Error in the query '" + text + "': " + what);
	}

	private boolean isWord(String w)
	{
		return pos < toks.size() && toks.get(pos)[0].equals("w") && toks.get(pos)[1].equalsIgnoreCase(w);
	}

	private boolean isOp(String o)
	{
		return pos < toks.size() && toks.get(pos)[0].equals("o") && toks.get(pos)[1].equals(o);
	}

	private boolean eat(String o)
	{
		if (!isOp(o))
			return false;
		pos++;
		return true;
	}

	private boolean atOrderBy()
	{
		return isWord("order") && pos + 1 < toks.size() && toks.get(pos + 1)[1].equalsIgnoreCase("by");
	}

	private Node or() throws JqlParseException
	{
		Node left = and();
		while (isWord("or") || isOp("||"))
		{
			pos++;
			Node l = left, r = and();
			left = (i, u) -> l.test(i, u) || r.test(i, u);
		}
		return left;
	}

	private Node and() throws JqlParseException
	{
		Node left = not();
		while (isWord("and") || isOp("&&"))
		{
			pos++;
			Node l = left, r = not();
			left = (i, u) -> l.test(i, u) && r.test(i, u);
		}
		return left;
	}

	private Node not() throws JqlParseException
	{
		if (isWord("not") || isOp("!"))
		{
			pos++;
			Node n = not();
			return (i, u) -> !n.test(i, u);
		}
		if (eat("("))
		{
			Node n = or();
			if (!eat(")"))
				throw error("missing ')'");
			return n;
		}
		return clause();
	}

	private String field() throws JqlParseException
	{
		if (pos >= toks.size() || toks.get(pos)[0].equals("o"))
			throw error("field name expected");
		return toks.get(pos++)[1];
	}

	/** An operand: a list of values; null stands for EMPTY, "\u0000currentUser" for currentUser(). */
	private List<String> operand(boolean list) throws JqlParseException
	{
		List<String> vals = new ArrayList<String>();
		if (list)
		{
			if (!eat("("))
				throw error("'(' expected");
			do
				vals.add(value());
			while (eat(","));
			if (!eat(")"))
				throw error("')' expected");
		}
		else
			vals.add(value());
		return vals;
	}

	private String value() throws JqlParseException
	{
		if (pos >= toks.size() || toks.get(pos)[0].equals("o"))
			throw error("value expected");
		String[] t = toks.get(pos++);
		if (t[0].equals("s"))
			return t[1];
		if (t[1].equalsIgnoreCase("empty") || t[1].equalsIgnoreCase("null"))
			return null;
		if (eat("("))
		{
			if (!t[1].equalsIgnoreCase("currentUser") || !eat(")"))
				throw error("unsupported function " + t[1]);
			return "\u0000currentUser";
		}
		return t[1];
	}

	private Node clause() throws JqlParseException
	{
		String f = field();
		String op;
		if (isWord("in"))
			op = "in";
		else if (isWord("not") && pos + 1 < toks.size() && toks.get(pos + 1)[1].equalsIgnoreCase("in"))
		{
			op = "not in";
			pos++;
		}
		else if (isWord("is"))
		{
			pos++;
			boolean negate = isWord("not");
			if (negate)
				pos++;
			if (!isWord("empty") && !isWord("null"))
				throw error("EMPTY expected after IS");
			pos++;
			return (i, u) -> values(i, f, u).isEmpty() != negate;
		}
		else if (pos < toks.size() && toks.get(pos)[0].equals("o") && Arrays.asList("=", "!=", "~", "!~", "<", "<=", ">", ">=").contains(toks.get(pos)[1]))
			op = toks.get(pos)[1];
		else
			throw error("operator expected after " + f);
		pos++;
		List<String> vals = operand(op.endsWith("in"));
		String o = op;
		return (i, u) -> test(values(i, f, u), o, vals, u, f);
	}

	// ---- evaluation

	private static boolean test(List<String> have, String op, List<String> want, User searcher, String field)
	{
		boolean resolution = field.equalsIgnoreCase("resolution");
		switch (op)
		{
		case "=":
		case "in":
			for (String w : want)
				if (w == null || (resolution && w.equalsIgnoreCase("unresolved")) ? have.isEmpty() : contains(have, w, searcher))
					return true;
			return false;
		case "!=":
		case "not in":
			for (String w : want)
				if (w == null || (resolution && w.equalsIgnoreCase("unresolved")) ? have.isEmpty() : contains(have, w, searcher))
					return false;
			return !have.isEmpty() || want.contains(null);
		case "~":
		case "!~":
			String w = want.get(0) == null ? "" : want.get(0).toLowerCase();
			boolean found = false;
			for (String h : have)
				found |= h.toLowerCase().contains(w);
			return op.equals("~") ? found : !found && !have.isEmpty();
		default:
			if (want.get(0) == null)
				return false;
			for (String h : have)
			{
				int c = compare(h, want.get(0));
				if (op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0)
					return true;
			}
			return false;
		}
	}

	private static boolean contains(List<String> have, String want, User searcher)
	{
		if (want.equals("\u0000currentUser"))
			want = searcher == null ? null : searcher.getName();
		for (String h : have)
			if (want != null && compare(h, want) == 0)
				return true;
		return false;
	}

	private static int compare(String a, String b)
	{
		try
		{
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (NumberFormatException e)
		{
		}
		int da = a.lastIndexOf('-'), db = b.lastIndexOf('-');
		if (da > 0 && db > 0 && a.substring(0, da).equalsIgnoreCase(b.substring(0, db)))
			try
			{
				return Long.compare(Long.parseLong(a.substring(da + 1)), Long.parseLong(b.substring(db + 1)));
			}
			catch (NumberFormatException e)
			{
			}
		return a.compareToIgnoreCase(b);
	}

	/** The values of a field of an issue as strings, every form a query may name (id, key, name). */
	static List<String> values(Issue issue, String field, User searcher) throws SearchException
	{
		List<String> v = new ArrayList<String>();
		switch (field.toLowerCase())
		{
		case "key":
		case "issuekey":
		case "id":
			add(v, issue.getKey());
			add(v, issue.getId());
			break;
		case "project": add(v, issue.getProjectObject()); break;
		case "issuetype":
		case "type": add(v, issue.getIssueTypeObject()); break;
		case "status": add(v, issue.getStatusObject()); break;
		case "priority": add(v, issue.getPriorityObject()); break;
		case "resolution": add(v, issue.getResolutionObject()); break;
		case "assignee": add(v, issue.getAssigneeUser()); break;
		case "reporter": add(v, issue.getReporterUser()); break;
		case "summary": add(v, issue.getSummary()); break;
		case "description": add(v, issue.getDescription()); break;
		case "environment": add(v, issue.getEnvironment()); break;
		case "text":
			add(v, issue.getSummary());
			add(v, issue.getDescription());
			add(v, issue.getEnvironment());
			break;
		case "component":
		case "components": add(v, issue.getComponentObjects()); break;
		case "affectedversion":
		case "version": add(v, issue.getAffectedVersions()); break;
		case "fixversion": add(v, issue.getFixVersions()); break;
		case "labels": add(v, issue.getLabels()); break;
		case "parent":
			Issue parent = issue.getParentObject();
			if (parent != null)
			{
				add(v, parent.getKey());
				add(v, parent.getId());
			}
			break;
		case "created": add(v, issue.getCreated()); break;
		case "updated": add(v, issue.getUpdated()); break;
		case "duedate":
		case "due": add(v, issue.getDueDate()); break;
		case "resolutiondate":
		case "resolved": add(v, issue.getResolutionDate()); break;
		case "originalestimate": add(v, issue.getOriginalEstimate()); break;
		case "remainingestimate": add(v, issue.getEstimate()); break;
		case "timespent": add(v, issue.getTimeSpent()); break;
		default:
			add(v, issue.getCustomFieldValue(customField(field)));
		}
		return v;
	}

	private static CustomField customField(String field) throws SearchException
	{
		CustomFieldManager cfm = ComponentAccessor.getComponent(CustomFieldManager.class);
		String f = field.toLowerCase();
		if (f.startsWith("cf[") && f.endsWith("]"))
		{
			CustomField cf = cfm.getCustomFieldObject("customfield_" + f.substring(3, f.length() - 1).trim());
			if (cf != null)
				return cf;
		}
		else
			for (CustomField cf : cfm.getCustomFieldObjects())
				if (cf.getName() != null && cf.getName().equalsIgnoreCase(field))
					return cf;
		throw new SearchException("Field '" + field + "' does not exist or you do not have permission to view it.");
	}

	private static void add(List<String> v, Object o)
	{
		if (o == null)
			return;
		if (o instanceof Collection)
			for (Object e : (Collection<?>) o)
				add(v, e);
		else if (o instanceof Map)
			for (Object e : ((Map<?, ?>) o).values())
				add(v, e);
		else if (o instanceof Date)
			v.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) o));
		else if (o instanceof Double || o instanceof Float)
		{
			double d = ((Number) o).doubleValue();
			v.add(d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d));
		}
		else if (o instanceof Option)
		{
			add(v, ((Option) o).getValue());
			add(v, ((Option) o).getOptionId());
		}
		else if (o instanceof Project)
		{
			add(v, ((Project) o).getKey());
			add(v, ((Project) o).getName());
			add(v, ((Project) o).getId());
		}
		else if (o instanceof Version)
		{
			add(v, ((Version) o).getName());
			add(v, ((Version) o).getId());
		}
		else if (o instanceof ProjectComponent)
		{
			add(v, ((ProjectComponent) o).getName());
			add(v, ((ProjectComponent) o).getId());
		}
		else if (o instanceof IssueType)
		{
			add(v, ((IssueType) o).getName());
			add(v, ((IssueType) o).getId());
		}
		else if (o instanceof Status)
		{
			add(v, ((Status) o).getName());
			add(v, ((Status) o).getId());
		}
		else if (o instanceof Priority)
		{
			add(v, ((Priority) o).getName());
			add(v, ((Priority) o).getId());
		}
		else if (o instanceof Resolution)
		{
			add(v, ((Resolution) o).getName());
			add(v, ((Resolution) o).getId());
		}
		else if (o instanceof User)
			add(v, ((User) o).getName());
		else if (o instanceof ApplicationUser)
			add(v, ((ApplicationUser) o).getName());
		else if (o instanceof Label)
			add(v, ((Label) o).getLabel());
		else if (o instanceof Issue)
			add(v, ((Issue) o).getKey());
		else if (!o.toString().isEmpty())
			v.add(o.toString());
	}
}
