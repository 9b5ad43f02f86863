// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import se.renrevik.stubs.jira.CFType;

public class SelectCFType extends CFType.OptionType implements MultipleSettableCustomFieldType
{
}
