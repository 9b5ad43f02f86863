// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.impl;

import se.renrevik.stubs.jira.CFType;

public class URLCFType extends CFType
{
}
