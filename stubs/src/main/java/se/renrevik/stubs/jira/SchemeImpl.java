// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.scheme.Scheme;
import org.ofbiz.core.entity.GenericValue;

/** A scheme over its row (id, name). */
public class SchemeImpl implements Scheme
{
	private final GenericValue row;

	public SchemeImpl(GenericValue row)
	{
		this.row = row;
	}

	public Long getId()
	{
		return row.getLong("id");
	}

	public String getName()
	{
		return row.getString("name");
	}

	public GenericValue getGenericValue()
	{
		return row;
	}
}
