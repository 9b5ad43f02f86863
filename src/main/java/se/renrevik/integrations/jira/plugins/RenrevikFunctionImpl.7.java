package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RenrevikFunctionImpl {
	
	public OptionsManager optionsManager;
	public IssueManager issueManager;
	public VersionManager versionManager;
	public RenrevikVersionSpecificImp versionSpecific;

	public Map<String,Map<Long,String>> m_CustomDropFieldIDToName;

	// Orders "timespent" first, then "projectissuetype", then the remaining keys alphabetically.
	private static class SetIssueValuesComparator implements Comparator<SetIssueValuesEntry>
	{
		@Override
		public int compare(SetIssueValuesEntry arg0, SetIssueValuesEntry arg1)
		{
			if (arg0.m_Key.equals("timespent") && !arg1.m_Key.equals("timespent"))
				return -1;
			if (!arg0.m_Key.equals("timespent") && arg1.m_Key.equals("timespent"))
				return 1;
			if (arg0.m_Key.equals("projectissuetype") && !arg1.m_Key.equals("projectissuetype"))
				return -1;
			if (!arg0.m_Key.equals("projectissuetype") && arg1.m_Key.equals("projectissuetype"))
				return 1;
			return arg0.m_Key.compareTo(arg1.m_Key);
		}
	}

	private static class VersionIDComparator implements Comparator<Version>
	{
		@Override
		public int compare(Version arg0, Version arg1)
		{
			return arg0.getId().compareTo(arg1.getId());
		}

	}

	static VersionIDComparator versionIDComparator = new VersionIDComparator();

	Collection<Version> getFixVersions(Issue _Issue) 
	{
		// Sorted by id.
		Collection<Version> versionsCollection = _Issue.getFixVersions();
		// A null from the issue is passed through as null, not as an empty list. Otherwise a
		// sorted copy is returned.
		if (versionsCollection == null)
			return null;
		List<Version> versions = new ArrayList<Version>();
		versions.addAll(versionsCollection);
		Collections.sort(versions, versionIDComparator);
		return versions;
	}

	Collection<Version> getAffectedVersions(Issue _Issue)
	{
		// Sorted by id.
		Collection<Version> versionsCollection = _Issue.getAffectedVersions();
		if (versionsCollection == null)
			return null;
		List<Version> versions = new ArrayList<Version>();
		versions.addAll(versionsCollection);
		VersionIDComparator comparator = new VersionIDComparator();
		Collections.sort(versions, comparator);
		return versions;
	}

	public RenrevikServiceImpl.RenrevikMessage deleteIssue(RenrevikServiceImpl.RenrevikMessage _Request) throws Exception {
		RenrevikServiceImpl.RenrevikMessage ret		= new RenrevikServiceImpl.RenrevikMessage("response;deleteIssue");
		
		MutableIssue Issue	= issueManager.getIssueObject( _Request.f_GetValue("taskID") );
		// A missing issue also answers "1", so the caller sees the same reply whether or not
		// anything was deleted.
		if (Issue == null)
		{
			ret.f_SetValue("return", "1");
			return ret;
		}

		// Issues created in Jira are left in place, but the reply is still "1".
		RenrevikInternalData InternalData = getIssueInternalData(Issue);
		if (!InternalData.createdInJira)
		{
			// The attachment cache is cleared and the attachment directory renamed before the
			// delete.
			clearAttachmentFileCache();
			RenrevikVersionSpecificImp.User user			= getIntegrationUser();
			renameIssueAttachmentDirFile(Issue);
			versionSpecific.deleteIssue(user, Issue, EventDispatchOption.ISSUE_DELETED, false);
		}
		ret.f_SetValue("return", "1");
		return ret;
	}

	/**
	 * Checks a "parent;child" pair of option ids against the field's options. An empty input is
	 * accepted before any option lookup. With more than two parts, only the parent is checked. A
	 * non-numeric id throws NumberFormatException.
	 */
	private boolean checkCascadingIDs(String _Field, String inputVerifiedDrop, RenrevikServiceImpl.RenrevikErrors _errors, FieldConfig _FieldConfig, CustomField _CustomField, Issue _Issue)
	{
		if (!m_CustomDropFieldIDToName.containsKey(_Field))
		{
			if (_errors != null)
				_errors.addError(_Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchDropListCache", _Field);
			return false;
		}
		if (_FieldConfig == null)
			return false;

		if (inputVerifiedDrop.isEmpty())
			return true;
		
		Options options 				= optionsManager.getOptions(_FieldConfig);
		if (options == null)
		{
			return false;
		}

		Map<Long, String> map			= m_CustomDropFieldIDToName.get(_Field);
		String[] Indeces 				= inputVerifiedDrop.split(";");
		
		String ix						= Indeces[0];
		Long optionID					= Long.parseLong(ix);
		String key						= map.get(optionID);
		
		Option option = options.getOptionById( optionID );
		// An id still in the name cache but gone from the field is reported as no longer valid. An
		// id the cache never knew is reported as an unknown index.
		if (option == null && key != null)
		{
			_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/DropListItemNotValid", key, _CustomField.getName(), getIssueSummary(_Issue) );
			return false;
		}
		
		if (option == null)
		{
			_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchIndexOnCustomField", ix, _CustomField.getName());
			return false;
		}
		if (Indeces.length == 2)
		{
			ix = Indeces[1];
			Long subOptionID = Long.parseLong(ix);
			key				= map.get(subOptionID);
			
			List<Option> subOptions = option.getChildOptions();
						
			Option subOption = null;
			Iterator<Option> it = subOptions.iterator();
			// There is no break, so if several children share the id, the last one wins.
			while (it.hasNext())
			{
				Option opt = it.next();
				if (safeEquals(opt.getOptionId(), subOptionID))
					subOption = opt;
			}
			if (subOption == null && key != null)
			{
				_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/DropListItemNotValid", key, _CustomField.getName(), getIssueSummary(_Issue) );
				return false;
			}
			if (subOption == null)
			{
				_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchIndexOnCustomField", ix, _CustomField.getName());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Maps ";"-separated option ids to their values and joins them with ";". An id found in
	 * neither place is left out of the result. A field with no cache returns the input unchanged.
	 */
	private String convertFromIDToName(String _Field, String _Value, RenrevikServiceImpl.RenrevikErrors _errors, FieldConfig _FieldConfig, CustomField _CustomField, Issue _Issue)
	{
		if (!m_CustomDropFieldIDToName.containsKey(_Field))
		{
			if (_errors != null)
				_errors.addError(_Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchDropListCache", _Field);
			return _Value;
		}
			
		Map<Long, String> map 			= m_CustomDropFieldIDToName.get(_Field);
		String[] Indeces = _Value.split(";");		
		String ret						= "";
		boolean first = true;
		for (String ix : Indeces)
		{
			Long optionID					= Long.parseLong(ix);
			boolean bSuccess 				= false;
			
			String key							= map.get(optionID);
			// Live options win. The cached name is used only when there is no config, no options,
			// or no cached entry for the id.
			if (_FieldConfig != null)
			{
				Options options 				= optionsManager.getOptions(_FieldConfig);
				
				if (options != null)
				{
					Option option = options.getOptionById( optionID );
					if (option != null)
					{
						bSuccess = true;
						if (!first)
							ret += ";";
						else
							first 		= false;
						ret += option.getValue();
					}
					else if (key != null) {
						// Marking success here keeps a removed option out of the output, instead
						// of falling back to its cached name.
						bSuccess = true;
						_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/DropListItemNotValid", key, _CustomField.getName(), getIssueSummary(_Issue) );
					}
				}
			}
			if (!bSuccess)
			{
				if (key != null) {
					if (!first)
						ret += ";";
					else
						first 		= false;
					ret += key;
				}
				else if (_errors != null) 
					_errors.addError( _Field, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchIndexOnCustomField", ix, _CustomField.getName());
			}
		}
		return ret;
	}
	
	private class SetIssueValuesEntry
	{
		public String m_Key;
		public RenrevikServiceImpl.RenrevikMessage m_Value;
		
		SetIssueValuesEntry(String _Key, RenrevikServiceImpl.RenrevikMessage _Value)
		{
			m_Key = _Key;
			m_Value = _Value;
		}
	}
	static SetIssueValuesComparator setIssueValuesComparator = new SetIssueValuesComparator();

	/**
	 * Each rejected id adds an error and the loop carries on, so the list holds only ids that
	 * exist, fit the archive rule and belong to the issue's project.
	 */
	private ArrayList<Long> getVersionIDs(String _Key, String _Versions, Issue _Issue, RenrevikServiceImpl.RenrevikErrors _errors, boolean bIncludeArchived)
	{
		ArrayList<Long> ids = new 	ArrayList<Long>();

		if (_Versions.isEmpty())
			return ids;

		String[] vers = _Versions.split(";");

		Project projectObject = _Issue.getProjectObject();

		Long projectID				= projectObject.getId();
		for (String id : vers)
		{
			Long versionID = Long.parseLong(id);
			Version version				= versionManager.getVersion(versionID);
			if (version == null)
				_errors.addError(_Key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/NoSuchVersion", id);
			else if (!bIncludeArchived && isVersionArchived(version))
				_errors.addError(_Key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/CannotAddArchivedVersion", version.getName());
			else if (!version.getProjectObject().getId().equals(projectID))
				_errors.addError(_Key, "NLocalize/NClient/NGui/NJiraIntegration/NMessages/VersionNotValidForProject", version.getName(), projectObject.getName());
			else
				ids.add(Long.parseLong(id));
		}
		return ids;
	}
	
	/**
	 * Two nulls count as equal, and a null never equals a non-null value.
	 */
	static private boolean safeEquals(Object _Left, Object _Right)
	{
		if (_Left == null)
		{
			if (_Right == null)
				return true;
			return false;
		}
		
		if (_Right == null)
			return false;
		
		return _Left.equals(_Right);
		
	}
	private String safeString(String _String)
	{
		if (_String == null)
			return "";
		return _String;
	}

	/**
	 * Returns whole seconds since the epoch as text, and "0" for a null date. Integer division
	 * drops the milliseconds, so 1500 ms gives "1".
	 */
	private String safeTime(Date _Time) 
	{
		if (_Time == null)
			return "0";
		return Long.toString(_Time.getTime() / 1000);
	}

	/**
	 * Takes whole seconds and returns a Timestamp shifted back by the default zone's offset.
	 * getOffset expects milliseconds, so the seconds are scaled up for the lookup and the result
	 * divided back down. At +1h, "7200" gives an offset of 3600000 ms, so 7200 - 3600 = 3600 s,
	 * which is Timestamp(3600000).
	 */
	Timestamp parseDateStringFromRenrevik(String value) 
	{
		long time = Long.parseLong(value);
		// Shift the seconds value by the default time zone offset.
		int offset = TimeZone.getDefault().getOffset(time * 1000);
		Long newTime = time - offset / 1000;
		return new Timestamp(newTime * 1000);
	}

	String getIssueSummary(Issue _Issue)
	{
		String ret = _Issue.getSummary();
		// Null and empty summaries both become "(No name)", so error messages always show some
		// text.
		if (ret == null || ret.isEmpty())
			return "(No name)";
		return ret;
	}
}
