package se.renrevik.integrations.jira.plugins;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps Jira change-log entries to field IDs and formats numbers. The public collaborators and maps
 * are set from outside this class.
 */
public class RenrevikFunctionImpl
{
        
    public RenrevikVersionSpecificImp versionSpecific;
    public CustomFieldManager customFieldManager;
    public ApplicationProperties applicationProperties;

    private CustomField renrevikInternalID = null;
    private CustomField renrevikPerProjectInternalID = null;
    
    // Maps a change-log field name to the field identifiers that are affected by the change
    public List<String> getFieldIDsFromChangeLog(String fieldValue, String fieldTypeString)
    {
        // Unknown names, unknown custom fields and "updated" all give an empty list. fieldValue
        // and fieldTypeString must not be null.
        List<String> ret = new ArrayList<String>();
        // Only the exact lowercase type "custom" is looked up by custom field name.
        if(fieldTypeString.equals("custom"))
        {
            CustomField customField = customFieldManager.getCustomFieldObjectByName(fieldValue);
            if(customField != null)
            {
                // A change to renrevikInternalID is reported as an assignee change. A change to
                // renrevikPerProjectInternalID yields no field ID at all.
                if(customField.equals(renrevikInternalID))
                    ret.add("assignee");
                else if(!customField.equals(renrevikPerProjectInternalID))
                    ret.add(customField.getId());
            }
        }
        else if(fieldValue.equals("Project") || fieldValue.equals("project"))
            ret.add("projectissuetype");
        else if(fieldValue.equals("Key") || fieldValue.equals("issuekey"))
        {
            // A key change also affects the url and attachment IDs.
            ret.add("issuekey");
            ret.add("url");
            ret.add("attachment");
        }
        else if(fieldValue.equals("issuetype"))
        {
            ret.add("projectissuetype");
            ret.add("workflow");
            ret.add("status");
            ret.add("resolution");
        }
        else if(fieldValue.equals("attachment") || fieldValue.equals(versionSpecific.getFieldName("attachment")))
            ret.add("attachment");
        else if(fieldValue.equals("priority") || fieldValue.equals(versionSpecific.getFieldName("priority")))
            ret.add("priority");
        else if(fieldValue.equals("resolution") || fieldValue.equals(versionSpecific.getFieldName("resolution")))
        {
            ret.add("workflow");
            ret.add("status");
            ret.add("resolution");
            ret.add("resolutiondate");
        }
        else if(fieldValue.equals("status") || fieldValue.equals(versionSpecific.getFieldName("status")))
        {
            ret.add("workflow");
            ret.add("status");
            ret.add("resolution");
        }
        else if(fieldValue.equals("timeoriginalestimate") || fieldValue.equals(versionSpecific.getFieldName("timeoriginalestimate")))
        {
            // The original and remaining estimates are always reported together, whichever of them
            // changed.
            ret.add("timeoriginalestimate");
            ret.add("timeestimate");
        }
        else if(fieldValue.equals("timeestimate") || fieldValue.equals(versionSpecific.getFieldName("timeestimate")))
        {
            ret.add("timeestimate");
            ret.add("timeoriginalestimate");
        }
        else if(fieldValue.equals("timespent") || fieldValue.equals(versionSpecific.getFieldName("timespent")))
            ret.add("timespent");
        else if(fieldValue.equals("description") || fieldValue.equals(versionSpecific.getFieldName("description")))
            ret.add("description");
        else if(fieldValue.equals("summary") || fieldValue.equals(versionSpecific.getFieldName("summary")))
            ret.add("summary");
        else if(fieldValue.equals("environment") || fieldValue.equals(versionSpecific.getFieldName("environment")))
            ret.add("environment");
        else if(fieldValue.equals("duedate") || fieldValue.equals(versionSpecific.getFieldName("duedate")))
            ret.add("duedate");
        else if(fieldValue.equals("updated") || fieldValue.equals(versionSpecific.getFieldName("updated")))
        {
            // A change of the update time maps to no field
        }
        else if(fieldValue.equals("assignee") || fieldValue.equals(versionSpecific.getFieldName("assignee")))
            ret.add("assignee");
        else if(fieldValue.equals("components") || fieldValue.equals(versionSpecific.getFieldName("components")) || fieldValue.equals("Component"))
            ret.add("components");
        else if(fieldValue.equals("labels") || fieldValue.equals(versionSpecific.getFieldName("labels")))
            ret.add("labels");
        else if(fieldValue.equals("versions") || fieldValue.equals(versionSpecific.getFieldName("versions")) || fieldValue.equals("Version"))
        {
            // Each version list change also reports its archived counterpart.
            ret.add("versions");
            ret.add("versionsArchived");
        }
        else if(fieldValue.equals("fixVersions") || fieldValue.equals("Fix Version") || fieldValue.equals(versionSpecific.getFieldName("fixVersions")))
        {
            ret.add("fixVersions");
            ret.add("fixVersionsArchived");
        }
        else if(fieldValue.equals("reporter") || fieldValue.equals(versionSpecific.getFieldName("reporter")))
            ret.add("reporter");
        return ret;
    }

    public String getBaseURL()
    {
        // Reads the base URL from the "jira.baseurl" application property.
        return applicationProperties.getString("jira.baseurl");
    }
    
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own formatter instead of sharing
     * one.
     */
    private final ThreadLocal<DecimalFormat> doubleFormatter = new ThreadLocal<DecimalFormat>(){

        @Override
        protected DecimalFormat initialValue()
        {
            // Locale.US keeps '.' as the decimal separator whatever the server locale is. The
            // pattern has no grouping, and the wide digit limits stop exponent form and
            // truncation: 2.0 gives "2.0", 0.125 gives "0.125", 1e20 gives
            // "100000000000000000000.0".
            NumberFormat format = DecimalFormat.getInstance(Locale.US);
            if(format instanceof DecimalFormat)
            {
                ((DecimalFormat)format).applyPattern("#0.0#");
                ((DecimalFormat)format).setMinimumIntegerDigits(1);
                ((DecimalFormat)format).setMinimumFractionDigits(1);
                ((DecimalFormat)format).setMaximumFractionDigits(1000);
                ((DecimalFormat)format).setMaximumIntegerDigits(1000);
                return (DecimalFormat)format;
            }
            else
                return null;
        }
    };

    public Map<String, Map<Long, String>> m_CustomDropFieldIDToName;
    public Map<String, Map<String, Long>> m_CustomDropFieldNameToID;
    
    public Map<String, Set<String>> m_CalculatedFieldDependencies;
    
    public String doubleToString(Double value)
    {
        DecimalFormat formatter = doubleFormatter.get();
        if(formatter != null)
        {
            String toReturn = formatter.format(value);
            return toReturn;
        }
        else
        {
            // This fallback may use exponent form, for example "1.0E20". A null value throws here.
            return value.toString();
        }
    }
}
