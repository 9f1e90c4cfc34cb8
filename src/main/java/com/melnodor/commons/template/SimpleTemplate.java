package com.melnodor.commons.template;

import com.melnodor.commons.html.HtmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.beans.factory.BeanNameAware;

/**
 * Template from MessageFormat text with named placeholders. The name defaults to the Spring bean
 * name.
 */
public class SimpleTemplate implements ITemplate, BeanNameAware, Cloneable {

	/**
	 * Matches {name} or {name,format}. Group 1 is the name, made of word characters, dots and
	 * brackets. Group 3 is the optional format style.
	 */
	private Pattern pattern = Pattern.compile("\\{([\\w\\d\\.\\[\\]_]+)(,([\\d\\w/:\\-\\s#,\\.]+))?\\}");
	
	private String name;
	
	private MessageFormat titleFormat;
	private List<String> orderedTitleParams = new ArrayList<String>();
	private Object[] titleValues;
	
	private MessageFormat bodyFormat;
	private List<String> orderedBodyParams = new ArrayList<String>();
	private Object[] bodyValues;

	Map<String, Object> paramValues;
	
	private Locale locale;
	
	private boolean isHtml;
	
	
	public SimpleTemplate() {
		
	}
	
	
	public SimpleTemplate( String bodyFormat ) {
		setBodyFormat( bodyFormat );
	}
	
	public SimpleTemplate( String titleFormat, String bodyFormat ) {
		setTitleFormat( titleFormat );
		setBodyFormat( bodyFormat );
	}
	
	
	/**
	 * Builds a {@link MessageFormat} from the given format text.
	 * -- Your text can contain named variables, such as {name} (To allow the message to apply
	 * 	  to multiple people).
	 * -- If you want to take advantage of {@link MessageFormat} formatting, you can specify values
	 * 	  such as {price,number,12.00} and the values will be formatted accordingly when the resulting
	 *    message is created and rendered.  
	 * @param format the format text with named variables
	 * @param orderedArgs receives the variable names in order of appearance
	 */
	private MessageFormat _buildMessageFormat( String format, List<String> orderedArgs ) {
		
		StringBuilder finalPattern = new StringBuilder();
		// A format set again replaces the names of the one before
		orderedArgs.clear();
		
		Matcher matcher = pattern.matcher( format );
		
		int begin = 0, position = 0;
		// Only group 1 is replaced, so any format part stays. "Hi {name}, {price,number,#.00}"
		// becomes "Hi {0}, {1,number,#.00}" with names [name, price].
		while ( matcher.find() ) {
			/*
			   if there is a group 2, it will be the starting {,format} group.
			   if no format is present, group 3 will be null.  Worst case, we replace
			   "{xXX} with {0}, {1,}, {2}, etc.  Without groups in the pattern, the
			   replace will still work properly.
			 */
			String beanProperty = matcher.group(1);
			// A name used twice gets two indexes, both filled from the same key.
			orderedArgs.add( beanProperty );
			finalPattern.append( format.substring( begin, matcher.start(1) ) );
			finalPattern.append( position++ );
			begin = matcher.end(1);
		}
		finalPattern.append( format.substring( begin, format.length() ) );
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in the text must
		// be doubled.
		return new MessageFormat( finalPattern.toString() );
	}
	
	
	private Object[] _buildOrderedParamValues( Map<String, Object> map, List<String> orderedArgs ) {
		
		Object[] values = new Object[ orderedArgs.size() ];
		int position = 0;
		for ( String orderedArg : orderedArgs ) {
			// A dotted name such as user.firstName reads that property of the "user" value. A value
			// missing on the way yields null, which MessageFormat renders as "null".
			try {
				values[position] = PropertyUtils.getProperty( map, orderedArg );
			} catch ( Exception e ) {
				values[position] = null;
			}
			position++;
		}
		
		return values;
	}
	
	
	public void setParamValues( Map<String, Object> paramValues ) {
		this.paramValues = paramValues;
		titleValues = _buildOrderedParamValues( this.paramValues, orderedTitleParams );
		bodyValues = _buildOrderedParamValues( this.paramValues, orderedBodyParams );
	}
	
	
	public void setName( String name ) {
		this.name = name;
	}
	
	protected String getName() {
		return name;
	}
	
	
	public void setTitleFormat( String titleFormat ) {
		this.titleFormat = _buildMessageFormat( titleFormat, orderedTitleParams );
	}
	
	
	public void setBodyFormat( String bodyFormat ) {
		
		this.bodyFormat = _buildMessageFormat( bodyFormat, orderedBodyParams );
		// HTML detection uses the raw format text, not the rendered output.
		isHtml = HtmlUtils.isContentHtml( bodyFormat );
		
	}


	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.ITemplate#getTitle()
	 */
	@Override
	public String getTitle() {
		// The title is optional and null when no title format was set.
		if ( titleFormat != null ) {
			return titleFormat.format( titleValues );
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.ITemplate#getBody()
	 */
	@Override
	public String getBody() {
		return bodyFormat.format( bodyValues );
	}

	/**
	 * @return the isHtml
	 */
	@Override
	public boolean isHtml() {
		return isHtml;
	}


	/**
	 * A copy with formats and placeholder names of its own, for one caller to set its values on.
	 */
	@Override
	protected SimpleTemplate clone() {
		try {
			SimpleTemplate copy = (SimpleTemplate) super.clone();
			copy.titleFormat = titleFormat == null ? null : (MessageFormat) titleFormat.clone();
			copy.bodyFormat = bodyFormat == null ? null : (MessageFormat) bodyFormat.clone();
			copy.orderedTitleParams = new ArrayList<String>( orderedTitleParams );
			copy.orderedBodyParams = new ArrayList<String>( orderedBodyParams );
			return copy;
		} catch ( CloneNotSupportedException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Spring calls this after property setters, so the bean name replaces any name given through
	 * setName.
	 */
	@Override
	public void setBeanName(String beanName) {
		this.name = beanName;
	}



	
}
