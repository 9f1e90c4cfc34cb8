package com.melnodor.commons.template;

import com.melnodor.commons.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves SimpleTemplate beans by name. Each caller gets a copy of the bean, so the values it sets
 * stay its own.
 */
public class SimpleBeanBasedTemplateProvider implements ITemplateProvider {

	private static Logger logger = Logger.getLogger( SimpleBeanBasedTemplateProvider.class );
	
	private Map<String, SimpleTemplate> templateLookup;
	
	
	/**
	 * Every SimpleTemplate bean is injected. Names come from bean names, and a later duplicate
	 * name replaces the earlier entry.
	 */
	@Autowired(required = true)
	public void setTemplates( List<SimpleTemplate> templates ) {
		
		templateLookup = new HashMap<String, SimpleTemplate>();
		
		for ( SimpleTemplate template : templates ) {
			logger.debug("Loading email template: " + template.getName() );
			templateLookup.put( template.getName(), template );
		}
		
	}


	/**
	 * @param templateName the name of the template as configured in your spring bean file 
	 * @return a copy of the named template
	 */
	@Override
	public ITemplate getTemplate( String templateName ) {
		// An unknown name throws instead of returning null.
		SimpleTemplate template = templateLookup.get( templateName );
		if ( template == null ) {
			throw new RuntimeException("No template found named " + templateName );
		}
		
		return template.clone();
	}

	/**
	 * @param templateName the name of the template as configured in your spring bean file
	 * @param user ignored; the same template is returned for every user
	 * @return a named template
	 */
	@Override
	public ITemplate getTemplateForUser( String templateName, User user ) {
		
		SimpleTemplate template = templateLookup.get( templateName );
		if ( template == null ) {
			throw new RuntimeException("No template found named " + templateName );
		}
		
		return template.clone();
		
	}
	
}
