package com.melnodor.commons.template;

import com.melnodor.commons.html.HtmlUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders once per setParamValues call; the getters return the cached results.
 */
public class VelocityTemplate implements ITemplate {

	private Template vm;
	private VelocityContext context;
	
	private String renderedTitle;
	private String renderedBody;

	private Logger logger = LoggerFactory.getLogger( VelocityTemplate.class );	
	
	public VelocityTemplate( Template vm ) {
		
		this.vm = vm;
		context = new VelocityContext();
		// Exposed to templates as $dateTool.
		context.put("dateTool", new DateTool() );
	}

	/**
	 * Set the parameters values to use during template generation.
	 * 
	 * @param args a hash map of values 
	 */
	@Override
	public void setParamValues(Map<String, Object> args) {
		
		// Values build up in the context across calls, and a repeated key overwrites the earlier
		// value.
		for ( String key : args.keySet() ) {
			context.put( key, args.get(key) );
		}
		
		_generateTitleAndBody();
		
	}

	
	/**
	 * Generates the title and body components of the template.
	 */
	private void _generateTitleAndBody() {

		StringWriter writer = new StringWriter(); 
		try {
			vm.merge( context, writer );
			String mergeResults = writer.getBuffer().toString();
			
			if ( HtmlUtils.isContentHtml( mergeResults ) ) {
				
				// extract the title; the whole document is used as the body
				renderedTitle = HtmlUtils.extractTitleFromHtml( mergeResults );
				renderedBody = mergeResults;
				
			}
			else {
				// find the first newline, if it exists, and use that as the title break
				int endOfLine = mergeResults.indexOf( "\n" );
				if ( endOfLine == -1 ) {
					renderedTitle = "";
					renderedBody = mergeResults;
				}
				else {
					renderedTitle = mergeResults.substring(0, endOfLine );
					renderedBody = mergeResults.substring( endOfLine + 1 );
				}
			}
			
		} catch (IOException e) {
			throw new RuntimeException( "Unhandled I/O exception rendering email content", e );
		}
		
	}
	
	


	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.ITemplate#getTitle()
	 */
	@Override
	public String getTitle() {
		// Null until setParamValues has been called.
		return renderedTitle;
	}


	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.ITemplate#getBody()
	 */
	@Override
	public String getBody() {
		return renderedBody;
	}


	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.ITemplate#isHtml()
	 */
	@Override
	public boolean isHtml() {
		// Worked out again from the rendered body on each call.
		return HtmlUtils.isContentHtml( renderedBody );
	}
	
	
	

	
}
