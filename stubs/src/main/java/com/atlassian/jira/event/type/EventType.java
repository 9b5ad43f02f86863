// Stand-in for the Jira host's API (not the real one), written from the plugin's calls.
package com.atlassian.jira.event.type;

public class EventType
{
	public static final Long ISSUE_CREATED_ID = 1L;
	public static final Long ISSUE_UPDATED_ID = 2L;
	public static final Long ISSUE_DELETED_ID = 3L;
	public static final Long ISSUE_COMMENTED_ID = 4L;
	public static final Long ISSUE_COMMENT_EDITED_ID = 5L;
	public static final Long ISSUE_WORKLOGGED_ID = 6L;
	public static final Long ISSUE_WORKLOG_UPDATED_ID = 7L;
	public static final Long ISSUE_WORKLOG_DELETED_ID = 8L;
}
