// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeFactory;
import org.ofbiz.core.entity.GenericValue;

/** Scheme objects over scheme rows. */
public class MemSchemeFactory implements SchemeFactory
{
	public Scheme getScheme(GenericValue schemeGV)
	{
		return schemeGV == null ? null : new SchemeImpl(schemeGV);
	}
}
