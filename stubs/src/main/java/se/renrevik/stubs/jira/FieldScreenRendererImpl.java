// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;

/** A screen of one tab that shows the given fields (for a workflow action that has a screen). */
public class FieldScreenRendererImpl implements FieldScreenRenderer, FieldScreenRenderTab
{
	private final List<FieldScreenRenderLayoutItem> items = new ArrayList<FieldScreenRenderLayoutItem>();

	public FieldScreenRendererImpl(List<? extends OrderableField> fields)
	{
		for (OrderableField field : fields)
			items.add(new FieldScreenRenderLayoutItem()
			{
				public boolean isShow(Issue issue)
				{
					return true;
				}

				public OrderableField getOrderableField()
				{
					return field;
				}
			});
	}

	public List<FieldScreenRenderTab> getFieldScreenRenderTabs()
	{
		return List.of(this);
	}

	public List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItemsForProcessing()
	{
		return items;
	}
}
