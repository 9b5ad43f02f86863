package se.renrevik.integrations.jira.plugins;

import com.atlassian.renderer.util.UrlUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RenrevikStartup implements InitializingBean, DisposableBean {
	RenrevikVersionSpecificImp versionSpecific;
	private RenrevikVersionSpecificImp.LocalUserManager userManager;
	
	public RenrevikStartup(RenrevikVersionSpecificImp versionSpecific) {
		this.versionSpecific = versionSpecific;
		this.userManager = versionSpecific.userManager;
	}
	
	// clears the final modifier, where the field has it, so the static field can be replaced
	// (Java 12 and later hide Field.modifiers, so only a non-final field can be set there)
	public static void setFinalField(Class currentClass, String fieldName, Object toSet) throws Exception {
		Field field = currentClass.getDeclaredField(fieldName); 
	    if (field != null) {
	    	field.setAccessible(true);   
	        if (Modifier.isFinal(field.getModifiers())) {
	        Field modifiersField = Field.class.getDeclaredField("modifiers");
	        modifiersField.setAccessible(true);   
	        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
	        }
	        // The null target means only static fields can be set this way.
	        field.set(null, toSet);     
	    } else
	    	throw new Exception("Field '" + fieldName + "' not found");
	}

	@Override
	public void destroy() {
		if (UrlUtil.URL_PROTOCOLS.contains("renrevik://")) {
			// A new list replaces the field; the existing list is never changed in place.
			List newList = new ArrayList(UrlUtil.URL_PROTOCOLS);
			newList.remove("renrevik://");			
			try {
				// Failure is ignored so shutdown goes on.
				setFinalField(UrlUtil.class, "URL_PROTOCOLS", newList);
			} catch (Exception e) {
				// ignored: the "renrevik://" protocol could not be removed
			}
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (userManager.getGroup("renrevik-plugin-users") == null)
			userManager.createGroup("renrevik-plugin-users");
		
		// Make sure all "renrevik://"-urls are clickable
		if (!UrlUtil.URL_PROTOCOLS.contains("renrevik://"))
		{
			List newList = new ArrayList(UrlUtil.URL_PROTOCOLS);
			newList.add("renrevik://");
			// An exception here propagates out of afterPropertiesSet, and Spring then fails the
			// bean's creation.
			setFinalField(UrlUtil.class, "URL_PROTOCOLS", newList);
		}
	}

}
