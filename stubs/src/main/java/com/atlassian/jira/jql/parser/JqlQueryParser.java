// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser
{
	Query parseQuery(String jqlQuery) throws JqlParseException;
}
