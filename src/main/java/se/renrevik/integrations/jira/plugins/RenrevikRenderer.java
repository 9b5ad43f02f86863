/*
 * A Jira field renderer: HTML output is the value uppercased and then HTML-escaped, while text
 * rendering and both edit transforms return their input unchanged. init stores the module
 * descriptor that getDescriptor later returns.
 */
package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;

public class RenrevikRenderer implements JiraRendererPlugin
{

    /**
     * Returned by getRendererType as this renderer's type identifier.
     */
    public static final String TYPE = "renrevik-renderer";
    /**
     * Stays null until init is called.
     */
    private JiraRendererModuleDescriptor m_JiraRendererModuleDescriptor;
     
    /**
     * Uppercases before escaping so entity names stay lowercase; escaping first would yield
     * "&AMP;". The value must be non-null.
     */
    public String render(String value, IssueRenderContext context) {
        return htmlEscape(value.toUpperCase());
    }

    /**
     * Escapes the five HTML-significant characters and leaves everything else as is, so a<b
     * becomes a&lt;b.
     */
    private static String htmlEscape(String text) {
        // Sized to the input length; each escaped character adds several characters, so the
        // builder may grow.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Text rendering skips both uppercasing and escaping, so "a<b" comes back as "a<b".
     */
    public String renderAsText(String value, IssueRenderContext context) {
        return value;
    }

    public String getRendererType()
    {
        return TYPE;
    }

    /**
     * Both edit transforms return their argument, so an edit round trip keeps the stored value as
     * is.
     */
    public Object transformForEdit(Object rawValue) {
        return rawValue;
    }

    public Object transformFromEdit(Object editValue) {
        return editValue;
    }

    public void init(JiraRendererModuleDescriptor jiraRendererModuleDescriptor) {
        this.m_JiraRendererModuleDescriptor = jiraRendererModuleDescriptor;
    }

    public JiraRendererModuleDescriptor getDescriptor() {
        return m_JiraRendererModuleDescriptor;
    }
}
