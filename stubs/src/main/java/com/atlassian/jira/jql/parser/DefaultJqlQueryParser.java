// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import se.renrevik.stubs.jira.Jql;

public class DefaultJqlQueryParser implements JqlQueryParser
{
	public Query parseQuery(String jqlQuery) throws JqlParseException
	{
		return Jql.parse(jqlQuery);
	}
}
