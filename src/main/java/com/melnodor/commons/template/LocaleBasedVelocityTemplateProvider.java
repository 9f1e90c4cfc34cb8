/*
 * Resolves a Velocity template path from the user's locale, trying the most specific file first.
 * For template "welcome" under directory "/tpl" and locale fr_CA, it checks /tpl/welcome_fr_CA.vm,
 * then /tpl/welcome_fr.vm, then /tpl/welcome.vm, and throws if none exists. Classpath lookups are
 * remembered per path in resourceLookups.
 */
package com.melnodor.commons.template;

import com.melnodor.commons.domain.User;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

public class LocaleBasedVelocityTemplateProvider extends VelocityTemplateProvider {
	
	private HashMap<String,Boolean> resourceLookups = new HashMap<String, Boolean>(); 
	
	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.VelocityTemplateProvider#resolveTemplatePath(java.lang.String, com.melnodor.commons.domain.User)
	 */
	@Override
	protected String resolveTemplatePath(String templatePath, User user) {

		Locale locale;
		// A null user or a blank locale falls back to the JVM default locale.
		if ( ( user == null ) || ( StringUtils.isBlank( user.getLocale() ) ) ) {
			locale = Locale.getDefault();
		}
		else {
			locale = LocaleUtils.toLocale( user.getLocale() );
		}
		
		// A locale without a country, such as "fr", yields "welcome_fr_.vm" on this first try.
		String resourcePath = templateDirectory + "/" + templatePath + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".vm";
		
		if ( ! findResourceUsingClassLoader( resourcePath )  ) {
			resourcePath = templateDirectory + "/" + templatePath + "_" + locale.getLanguage() + ".vm";
			
			if ( ! findResourceUsingClassLoader( resourcePath ) ) {
				
				resourcePath = templateDirectory + "/" + templatePath + ".vm";
				
				if ( ! findResourceUsingClassLoader( resourcePath ) ) {
					throw new RuntimeException( "Could not find template " + templatePath + " for any locale" );
				}
			
			}
		}
		
		return resourcePath;
	}
	
	protected boolean findResourceUsingClassLoader(String resourcePath) {
		
		Boolean found = resourceLookups.get( resourcePath );
		if ( found == null ) {
			found = (null != getClass().getResource( resourcePath ));
			// Misses are stored too, so a file that appears later is not seen for that path.
			resourceLookups.put( resourcePath, found );
		}
		
		return found;
		
	}

}
