package com.melnodor.commons.template;

import com.melnodor.commons.domain.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

/**
 * Loads Velocity templates from the classpath under templateDirectory. Subclasses choose the path
 * per user.
 */
public class VelocityTemplateProvider implements ITemplateProvider {
	
	
	protected VelocityEngine velocityEngine;
	
	protected String templateDirectory;
	protected Map<String, Object> globalVariables = new HashMap<String, Object>();
	
	protected Map<String, String> cachedResourcePaths = new HashMap<String, String>();
	
	/**
	 * @return the templateDirectory
	 */
	public String getTemplateDirectory() {
		return templateDirectory;
	}


	/**
	 * @param templateDirectory the templateDirectory to set
	 */
	public void setTemplateDirectory(String templateDirectory) {
		this.templateDirectory = templateDirectory;
	}


	/**
	 * @param globalVariables the globalVariables to set used during template generation
	 */
	public void setGlobalVariables(Map<String, Object> globalVariables) {
		// Merged into the existing map rather than replacing it, so repeated calls add up.
		this.globalVariables.putAll( globalVariables );
	}


	/**
	 * Initializes the velocity engine with a classpath resource loader.
	 */
	@PostConstruct
	public void initialize() throws Exception {
		
		velocityEngine = new VelocityEngine();
		velocityEngine.setProperty("runtime.log.logsystem.class", this.getClass() );
		
		Properties props = new Properties();
		props.setProperty("resource.loader", "class" );
		props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" );
		props.setProperty("class.resource.cache", "false" ); /* determines whether resource loader will cache resources */
		props.setProperty("class.resource.loader.modificationCheckInterval", "120" ); /* if not cache, reloader checks resource for modifications every 2 min */
		
		try {
			velocityEngine.init( props );
		}
		catch (Exception exc) {
			// Startup fails if the engine cannot be initialized.
			throw new RuntimeException("Unhandled exception initializing velocity engine", exc );
		}
		
	}
	
	
	/**
	 * @param name name of template to load
	 * @return a named template
	 */
	@Override
	public ITemplate getTemplate(String name) {
		// Same as asking for a template with no user.
		return getTemplateForUser(name, null);
	}

	/**
	 * A user can be used to apply locale or other user specific customizations of the template
	 * 
	 * @param templatePath name of the template to load
	 * @param user object to use to assist in choosing a template
	 * @return the resource path of the template
	 */
	protected String resolveTemplatePath( String templatePath, User user ) {
		
		// Cached by name alone, since the path here does not depend on the user.
		String resourcePath = cachedResourcePaths.get( templatePath );
		if ( resourcePath == null ) {
			// E.g. templateDirectory "templates" and name "welcome" give "templates/welcome.vm".
			resourcePath = templateDirectory + "/" + templatePath + ".vm";
			cachedResourcePaths.put( templatePath, resourcePath );
		}
		
		return resourcePath;
	}
	
	@Override
	public ITemplate getTemplateForUser(String name, User user) {

		String resourcePath = resolveTemplatePath( name, user );
		
		try { 
			Template vm = velocityEngine.getTemplate( resourcePath );
			VelocityTemplate vt =  new VelocityTemplate( vm );
			// Each template is rendered once with the global variables. A caller's own
			// setParamValues adds to those values and renders again.
			vt.setParamValues( globalVariables );
			return vt;
		}
		catch(Exception exc) {
			// Any failure, including a missing template, is rethrown unchecked with the resource
			// path.
			throw new RuntimeException("Unhandled exception loading velocity template " + resourcePath, exc );
		}
		
	}

	
}
