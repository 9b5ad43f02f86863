// Stand-in for the Jira host (not the real one), written from the plugin's calls.
package se.renrevik.stubs.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;

/** The text limit is the application property jira.text.field.character.limit (32767 when unset). */
public class MemTextFieldCharacterLengthValidator implements TextFieldCharacterLengthValidator
{
	public boolean isTextTooLong(String text)
	{
		return text != null && text.length() > getMaximumNumberOfCharacters();
	}

	public long getMaximumNumberOfCharacters()
	{
		String limit = ComponentAccessor.getComponent(ApplicationProperties.class).getString("jira.text.field.character.limit");
		return limit == null || limit.trim().isEmpty() ? 32767L : Long.parseLong(limit.trim());
	}
}
