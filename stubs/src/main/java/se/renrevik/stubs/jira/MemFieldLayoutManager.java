// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/** One field layout (renderer type per field id) and the renderer plugins by renderer type. */
public class MemFieldLayoutManager implements FieldLayoutManager
{
	public static final String DEFAULT_RENDERER = "jira-text-renderer";

	private final Map<String, String> rendererTypes = new HashMap<String, String>();
	private final Map<String, JiraRendererPlugin> renderers = new HashMap<String, JiraRendererPlugin>();

	/** Admin: a renderer plugin, found by its renderer type. */
	public synchronized void addRenderer(JiraRendererPlugin renderer)
	{
		renderers.put(renderer.getRendererType(), renderer);
	}

	public synchronized JiraRendererPlugin getRenderer(String rendererType)
	{
		return renderers.get(rendererType);
	}

	/** Admin: the text rendered by the renderer that the layout sets for the field (as is when none is registered). */
	public String renderValue(String fieldId, String text)
	{
		JiraRendererPlugin renderer = getRenderer(getFieldLayout().getFieldLayoutItem(fieldId).getRendererType());
		return renderer == null || text == null ? text : renderer.render(text, null);
	}

	public synchronized FieldLayout getFieldLayout()
	{
		return new Layout(new HashMap<String, String>(rendererTypes));
	}

	/** An editable copy; storeEditableFieldLayout writes it back. */
	public synchronized List<EditableFieldLayout> getEditableFieldLayouts()
	{
		return List.of(new Layout(new HashMap<String, String>(rendererTypes)));
	}

	public synchronized void storeEditableFieldLayout(EditableFieldLayout editableFieldLayout)
	{
		rendererTypes.putAll(((Layout) editableFieldLayout).types);
	}

	static class Layout implements EditableFieldLayout
	{
		final Map<String, String> types;

		Layout(Map<String, String> types)
		{
			this.types = types;
		}

		public FieldLayoutItem getFieldLayoutItem(String fieldId)
		{
			return new Item(fieldId, types.getOrDefault(fieldId, DEFAULT_RENDERER));
		}

		public void setRendererType(FieldLayoutItem fieldLayoutItem, String rendererType)
		{
			types.put(((Item) fieldLayoutItem).fieldId, rendererType);
		}
	}

	static class Item implements FieldLayoutItem
	{
		final String fieldId;
		final String rendererType;

		Item(String fieldId, String rendererType)
		{
			this.fieldId = fieldId;
			this.rendererType = rendererType;
		}

		public String getRendererType()
		{
			return rendererType;
		}
	}
}
