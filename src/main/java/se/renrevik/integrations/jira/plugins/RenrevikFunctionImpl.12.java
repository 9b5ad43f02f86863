package se.renrevik.integrations.jira.plugins;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.version.Version;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.DatatypeConverter;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;

public class RenrevikFunctionImpl {
	private Logger logger = LoggerFactory.getLogger(RenrevikFunctionImpl.class);

	public RenrevikVersionSpecificImp versionSpecific;
	public CustomFieldManager customFieldManager;
	public OptionsManager optionsManager;
	public IssueManager issueManager;
	public ApplicationProperties applicationProperties;
	public AttachmentManager attachmentManager;

	boolean bNewSelectHandling = false;
	public Map<String, Map<Long, String>> m_CustomDropFieldIDToName;
	public Map<String, Map<String, Long>> m_CustomDropFieldNameToID;
	public Map<String, Set<String>> m_CalculatedFieldDependencies; 

	private void updateFieldCacheForField(CustomField customField) {
		RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());
		String fieldID = customField.getId();

		String className = safeGet(customFieldType).getClass().getName(); // Toolkit field types are matched by class name.
		
		if(className.equals("com.atlassian.jira.toolkit.customfield.AttachmentCountCFType")) {
			addDefaultCalculatedDependency("attachment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.AuthorOfLastUpdateOrCommentCFType")) { // Depends on all fields
			addCalculatedDependency("allFields", fieldID);
			addCalculatedDependency("worklog", fieldID);
			addCalculatedDependency("comment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.CommentCountCFType") ||
				   className.equals("com.atlassian.jira.toolkit.customfield.LastCommentedByUserCFType") ||
				   className.equals("com.atlassian.jira.toolkit.customfield.DaysLastCommented")) {
			addCalculatedDependency("comment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.EmailDomainNameCFType")) {
			addDefaultCalculatedDependency("assignee", fieldID);
			addDefaultCalculatedDependency("reporter", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.OriginalEstimateCFType")) {
			addDefaultCalculatedDependency("timeoriginalestimate", fieldID);
			addDefaultCalculatedDependency("timeestimate", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.ParticipantsCFType")) {
			addDefaultCalculatedDependency("assignee", fieldID);
			addDefaultCalculatedDependency("reporter", fieldID);
			addCalculatedDependency("comment", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.PriorityCustomField")) {
			addDefaultCalculatedDependency("priority", fieldID);
		} else if (className.equals("com.atlassian.jira.toolkit.customfield.ResolvedDateCFType")) {
			addDefaultCalculatedDependency("resolution", fieldID);
			addDefaultCalculatedDependency("resolutiondate", fieldID);
		} else if (safeGet(customFieldType) instanceof MultiSelectCFType || safeGet(customFieldType) instanceof SelectCFType) {
			List<FieldConfigScheme> configSchemes = customField.getConfigurationSchemes();
			Map<Long, String> idToNameMap = new TreeMap<Long, String>();
			Map<String, Long> nameToIDMap = new TreeMap<String, Long>();
			for (FieldConfigScheme config : configSchemes) {
				FieldConfig fieldConfig = config.getOneAndOnlyConfig();
				Options options = optionsManager.getOptions(fieldConfig);
				if (options != null && options.isEmpty() == false) {
					Iterator i = options.iterator();
					while (i.hasNext()) {
						Option option = (Option) i.next();
						idToNameMap.put(option.getOptionId(), option.getValue());
						nameToIDMap.put(option.getValue(), option.getOptionId());
					}
				}
			}
			
			if (idToNameMap.isEmpty() == false) {
				m_CustomDropFieldIDToName.put(fieldID, idToNameMap);
			}
			if (nameToIDMap.isEmpty() == false) {
				m_CustomDropFieldNameToID.put(fieldID, nameToIDMap);
			}
		} else if (safeGet(customFieldType) instanceof CascadingSelectCFType) {
			List<FieldConfigScheme> configSchemes = customField.getConfigurationSchemes();
			Map<Long, String> idToNameMap = new TreeMap<Long, String>();
			Map<String, Long> nameToIDMap = new TreeMap<String, Long>();
			for (FieldConfigScheme config : configSchemes) {
				FieldConfig fieldConfig = config.getOneAndOnlyConfig();
				Options options = optionsManager.getOptions(fieldConfig);
				if(options != null && options.isEmpty() == false) {
					Iterator iterator = options.iterator();
					while (iterator.hasNext()) {
						Option option = (Option) iterator.next();
						idToNameMap.put(option.getOptionId(), option.getValue());
						nameToIDMap.put(option.getValue(), option.getOptionId());
						List<Option> subOptions = option.getChildOptions();
						Iterator<Option> subOptionIter = subOptions.iterator();
						while (subOptionIter.hasNext()) {
							Option subOption = subOptionIter.next();
							idToNameMap.put(subOption.getOptionId(), subOption.getValue());
							nameToIDMap.put(subOption.getValue(), subOption.getOptionId());
						}
					}
				}
			}
			
			if (idToNameMap.isEmpty() == false) {
				m_CustomDropFieldIDToName.put(fieldID, idToNameMap);
			}
			if (nameToIDMap.isEmpty() == false) {
				m_CustomDropFieldNameToID.put(fieldID, nameToIDMap);
			}
		}
	}
	
	private void updateFieldCache() {
		// Cache the select field options.
		// create dict fieldId -> (id -> name) / (name -> id)
		m_CustomDropFieldIDToName = new TreeMap<String, Map<Long, String>>();
		m_CustomDropFieldNameToID = new TreeMap<String, Map<String, Long>>();	
		m_CalculatedFieldDependencies = new TreeMap<String, Set<String>>();

		
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();
		for(CustomField customField : fields) {
			updateFieldCacheForField(customField);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getCustomFieldValue2(CustomField customField, Issue issue, RenrevikMessage message, boolean bFromIssue) {
    	StringBuilder valueToSend = new StringBuilder();
		RenrevikVersionSpecificImp.CustomFieldType customFieldType = versionSpecific.getWrapped(customField.getCustomFieldType());

		Object value;
		if(bFromIssue) {
			value = issue.getCustomFieldValue(customField);
		} else {
			value = customField.getValue(issue);
		}

		if (value != null) {
			if (safeGet(customFieldType) instanceof MultiSelectCFType || safeGet(customFieldType) instanceof SelectCFType || safeGet(customFieldType) instanceof CascadingSelectCFType) {
    			// MultiSelectCFType has some different datatypes
    			Map<String, Long> map = m_CustomDropFieldNameToID.get(customField.getId());

    			FieldConfig fieldConfig = customField.getRelevantConfig(issue);
    			Options options = null;
    			if (fieldConfig != null) {
    				options = optionsManager.getOptions(fieldConfig);
    			}
        		if (safeGet(customFieldType) instanceof MultiSelectCFType) {
        			ArrayList val = (ArrayList) value;
        			TreeSet<Long> existingValues = new TreeSet<Long>();

        			if(bNewSelectHandling){
	        			Iterator<Option> iter = (Iterator<Option>) val.iterator();
	        			while(iter.hasNext()) {
	        				Option v = iter.next();
	        				Long idToSend = null;
	        				if (options != null && v != null) {
	        					Option option = options.getOptionById(v.getOptionId());
	        					if(option != null) {
	        						idToSend = option.getOptionId();
	        					}
	        				}
	    					if(idToSend != null) {
	    						existingValues.add(idToSend);
	    					} else {
	    						existingValues.add(-1l);
	    					}
	        			}
        			} else {
	        			Iterator<String> iter = (Iterator<String>) val.iterator();
	        			while(iter.hasNext()) {
	        				String v = iter.next();
	        				Long idToSend = null;
	        				if (options != null && v != null) {
	        					Option option = options.getOptionForValue(v, null);
	        					if(option != null) {
	        						idToSend = option.getOptionId();
	        					}
	        				} else if (map != null) {
	        					idToSend = map.get(v);
	        				}
	    					if(idToSend != null) {
	    						existingValues.add(idToSend);
	    					} else {
	    						existingValues.add(-1l);
	    					}
	        			}
        			}
        			
        			Iterator<Long> longIter = (Iterator<Long>) existingValues.iterator();
        			while(longIter.hasNext()) {
        				Long idValue = longIter.next();
        				if (valueToSend.length() > 0) {
        					valueToSend.append(";");
        				}
        				valueToSend.append(Long.toString(idValue));
        			}
        		} else if(safeGet(customFieldType) instanceof CascadingSelectCFType) {    			
        			if(value != null) {
        				Map values = null;
        				if(value instanceof CustomFieldParams) {
        					CustomFieldParams custValue = (CustomFieldParams)value;
        					values = custValue.getKeysAndValues();
        				} else if (value instanceof Map) {
        					Map tempMap = (Map)value;
        					values = tempMap;
        				} else {
        					logger.warn("Unknown custom field type: " + value.getClass());
        				}
        				if(values != null) {
        					Option parent = versionSpecific.getCascadingSelectOption(values, null);
        					Option child = versionSpecific.getCascadingSelectOption(values, "1");

        	    			if (parent != null) {
        	    				valueToSend.append(parent.getOptionId().toString());
        	    			} else {
        	    				valueToSend.append("-1");
        	    			}
        	    			valueToSend.append(";");
        	    			if(child != null) {
        	    				valueToSend.append(child.getOptionId().toString());
        	    			} else {
        	    				valueToSend.append("-1");
        	    			}
        				}
        			}
        		} else if(bNewSelectHandling) {
        			Option strValue = (Option)value;
        			if (strValue != null) {
        				Long idToSend = null;
        				if (options != null) {
        					Option option = options.getOptionById(strValue.getOptionId());
        					if(option != null) {
        						idToSend = option.getOptionId();
        					}
        				}
        				if(idToSend != null) {
        					valueToSend.append(Long.toString(idToSend));
        				} else {
        					valueToSend.append("-1");
        				}
        			}
        		} else {
        			String strValue = (String)value;
        			if (strValue.isEmpty() == false) {
        				Long idToSend = null;
        				if (options != null) {
        					Option option = options.getOptionForValue(strValue, null);
        					if(option != null) {
        						idToSend = option.getOptionId();
        					}
        				} else if (map != null) {
        					idToSend = map.get(strValue);
        				}
        				if(idToSend != null) {
        					valueToSend.append(Long.toString(idToSend));
        				} else {
        					valueToSend.append("-1");
        				}
        			}
        		}
    		} else if (safeGet(customFieldType) instanceof ProjectCFType) {
    			GenericValue val = (GenericValue)value;
    			valueToSend.append(val.get("id").toString());
    		} else if (safeGet(customFieldType) instanceof VersionCFType) {
    			ArrayList val = (ArrayList) value;
    			StringBuilder valueToSendArchived = new StringBuilder();
    			TreeSet<Long> existingValuesArchived = new TreeSet<Long>();
    			TreeSet<Long> existingValues = new TreeSet<Long>();

    			Iterator iter = val.iterator();
    			while(iter.hasNext()) {
    				Version v = (Version)iter.next();
    				Long newValue = v.getId();
    				if (isVersionArchived(v) == false) {
    					existingValues.add(newValue);
    				} else {
    					existingValuesArchived.add(newValue);
    				}
    			}

    			for(Long idValue : existingValues) {
    				if (valueToSend.length() > 0) {
    					valueToSend.append(";");
    				}
    				valueToSend.append(idValue);
    			}

    			for(Long idValue : existingValuesArchived) {
    				if (valueToSendArchived.length() > 0) {
    					valueToSendArchived.append(";");
    				}
    				valueToSendArchived.append(idValue);
    			}

    			// TODO don't do it here...
    			message.f_SetValue(customField.getId() + "Archived", valueToSendArchived.toString());
    		} else if (safeGet(customFieldType) instanceof DateTimeCFType) {
    			Timestamp time = (Timestamp)value;
    			valueToSend.append(Long.toString(time.getTime() / 1000));
    		} else if (safeGet(customFieldType) instanceof DateCFType) {
    			Timestamp time = (Timestamp)value;
    			int offset = TimeZone.getDefault().getOffset(time.getTime()) / 1000;
    			Long newTime = time.getTime() / 1000 + offset;
    			valueToSend.append(Long.toString(newTime));
    		} else if (safeGet(customFieldType) instanceof NumberCFType) {
    			valueToSend.append(doubleToString((Double) value));
    		} else if (safeGet(customFieldType) .getClass().getName().equals("com.atlassian.jira.issue.customfields.impl.LabelsCFType")) {
    			String baseUrl = applicationProperties.getString("jira.baseurl");
    			Set<String> labels = versionSpecific.getLabels(issue, value);
    			if(labels != null && labels.isEmpty() == false) {
        			Iterator<String> labelIter = labels.iterator();
        			while(labelIter.hasNext()) {
        				String label = labelIter.next();
        				if (valueToSend.length() > 0) {
        					valueToSend.append("\r\n");
        				}

        				String labelUrl = baseUrl + "/secure/IssueNavigator.jspa?reset=true&jqlQuery=cf%5B" + customField.getIdAsLong().toString() + "%5D+%3D+%22" + label + "%22";
        				valueToSend.append("<URL=\"" + labelUrl + "\">" + label + "</URL>");
        			}
    			}
    		} else {
    			valueToSend.append(versionSpecific.getValueString(value));
    		}
    	} else if (safeGet(customFieldType) .getClass().getName().equals("com.atlassian.jira.toolkit.customfield.LastCommentedByUserCFType") || safeGet(customFieldType) .getClass().getName().equals("com.atlassian.jirafisheyeplugin.perforce.customfields.JobCheckboxCFType")) {
    		valueToSend.append("false");
    	} 
    	
    	String toSet = null;
    	if (valueToSend.length() > 0) {
    		toSet = valueToSend.toString();
    	} else {
    		toSet = "";
    	}
    	message.f_SetValue(customField.getId(), toSet);
	}

    public RenrevikMessage getIssue (RenrevikMessage message) throws Exception {
    	MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
    	Long historyStartTime = Long.parseLong(message.f_GetValue("historyStartTime"));
    	RenrevikMessage ret = new RenrevikMessage("response;getIssue"); 
    	if(issue == null) {
    		ret.f_SetValue("return", "0");
    		return ret;
    	}
		RenrevikMessage retValue = ret.f_SetValue("return", "1");
		retValue.m_Children.put("issue", generateIssueMessage(issue, historyStartTime, false));
    	return ret;
    }

    public RenrevikMessage getIssueAttachments(RenrevikMessage message) throws Exception {
    	MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
    	RenrevikMessage ret = new RenrevikMessage("response;getIssueAttachments");
    	if(issue == null) {
    		ret.f_SetValue("return", "NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraIssueNotFound");
    		return ret;
    	}
		RenrevikMessage retValue = ret.f_SetValue("return", "");
		Collection<Attachment> attachments = issue.getAttachments();

		for(Attachment attachment : attachments) {
			Long attachmentID = attachment.getId();
			RenrevikMessage retAttachment = retValue.f_CreateChild(attachmentID.toString());
			retAttachment.f_SetValue("fileName", attachment.getFilename());
			retAttachment.f_SetValue("fileSize", attachment.getFilesize().toString());
		}
    	return ret;
    }

	Map<Long, RandomAccessFile> attachmentFiles = new TreeMap<Long, RandomAccessFile>();
	private ReentrantReadWriteLock attachmentUseFilesLock = new ReentrantReadWriteLock();

	void clearAttachmentFileCache() {
		attachmentUseFilesLock.writeLock().lock();
		try {
			for(RandomAccessFile file : attachmentFiles.values()) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
			attachmentFiles.clear();
		} finally {
			attachmentUseFilesLock.writeLock().unlock();
		}
	}
	
    public RenrevikMessage getIssueAttachmentData(RenrevikMessage message) throws Exception {
    	MutableIssue issue = issueManager.getIssueObject(message.f_GetValue("taskID"));
    	RenrevikMessage ret = new RenrevikMessage("response;getIssueAttachments");

		Long attachmentID = Long.parseLong(message.f_GetValue("attachmentID"));
		Long startPos  = Long.parseLong(message.f_GetValue("startPos"));
		Long length = Long.parseLong(message.f_GetValue("length"));
		Long fileSize = Long.parseLong(message.f_GetValue("fileSize"));
		Attachment attachment = null;
		try {
			attachment = attachmentManager.getAttachment(attachmentID);
		} catch (Exception e) {
		}

    	if(issue == null || attachment == null || !issueHasAttachment(issue, attachmentID)) {
    		ret.f_SetValue("return", "NLocalize/NClient/NGui/NJiraIntegration/NMessages/JiraIssueOrAttachmentNotFound");
    		return ret;
    	}
		
		attachmentUseFilesLock.readLock().lock();
		try {
			RandomAccessFile attachmentFile = attachmentFiles.get(attachmentID);
			if (attachmentFile == null) {
				File attachmentFileName = versionSpecific.getAttachmentFile(attachment);
				attachmentFile = new RandomAccessFile(attachmentFileName, "r");
				// When the cache grows too large, drop the read lock while it is cleared.
				synchronized(attachmentFiles) {
					if(attachmentFiles.size() > 3) {
						attachmentUseFilesLock.readLock().unlock();
						try {
							clearAttachmentFileCache();
						} finally {
							attachmentUseFilesLock.readLock().lock();
						}
					}
					attachmentFiles.put(attachmentID, attachmentFile);
				}
			}

		    FileChannel channel = attachmentFile.getChannel();
			long available = Math.max(0L, channel.size() - startPos);
			ByteBuffer data = ByteBuffer.allocate((int) Math.min(length.longValue(), available));
			channel.read(data, startPos);
			
			String base64Encoded = DatatypeConverter.printBase64Binary(data.array());
			if(startPos + length == fileSize) {
				attachmentFile.close();
				synchronized(attachmentFiles) {
					attachmentFiles.remove(attachmentID);
				}
			}
			RenrevikMessage retValue = ret.f_SetValue("return", "");
			retValue.f_SetValue("data", base64Encoded);
		} catch (Exception e) {
			ret.f_SetValue("return", e.getMessage());
			return ret;
		} finally {
			attachmentUseFilesLock.readLock().unlock();
		}
    	
    	return ret;
    }

	private boolean issueHasAttachment(Issue issue, Long attachmentID) {
		Collection<Attachment> attachments = issue.getAttachments();
		if (attachments == null) {
			return false;
		}
		for (Attachment a : attachments) {
			if (attachmentID.equals(a.getId())) {
				return true;
			}
		}
		return false;
	}

}
