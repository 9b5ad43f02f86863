// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.scheme;

import org.ofbiz.core.entity.GenericValue;

public interface SchemeFactory
{
	Scheme getScheme(GenericValue schemeGV);
}
