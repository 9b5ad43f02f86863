// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogStore;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.util.UtilDateTime;

// Worklogs as "Worklog" rows.
public class MemWorklogStore implements WorklogStore
{
	public MemWorklogStore()
	{
	}

	public Worklog create(Worklog worklog)
	{
		WorklogImpl in = (WorklogImpl) worklog;
		Timestamp now = UtilDateTime.nowTimestamp();
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("issue", in.getIssue().getId());
		fields.put("author", in.getAuthor());
		// The update author, created and updated come from the author and the clock here, where
		// Jira's own store takes them from the worklog.
		fields.put("updateauthor", in.getAuthor());
		fields.put("body", in.getComment());
		fields.put("grouplevel", in.getGroupLevel());
		fields.put("rolelevel", in.getRoleLevelId());
		fields.put("startdate", in.getStartDate() == null ? now : new Timestamp(in.getStartDate().getTime()));
		fields.put("timeworked", in.getTimeSpent());
		fields.put("created", now);
		fields.put("updated", now);
		Long id = ComponentAccessor.getComponent(OfBizDelegator.class).createValue("Worklog", fields).getLong("id");
		return new WorklogImpl(null, in.getIssue(), id, in.getAuthor(), in.getComment(), (Timestamp) fields.get("startdate"), in.getGroupLevel(), in.getRoleLevelId(), in.getTimeSpent());
	}
}
