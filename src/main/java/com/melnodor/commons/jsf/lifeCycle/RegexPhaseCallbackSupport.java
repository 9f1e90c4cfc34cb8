/*
 * Derives a backing-bean name from a view path, and PhaseCallbackSupport caches that name per
 * path. The regex comes from the servlet init parameter RegexPhaseCallbackSupport.beanNameRegex,
 * or DEFAULT_BEAN_NAME_PATTERN when that is blank. It is read and compiled only on the first call.
 */
package com.melnodor.commons.jsf.lifeCycle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

public class RegexPhaseCallbackSupport extends PhaseCallbackSupport
{
	/** Pattern used to find the bean name */
	private Pattern beanNameRegex;

	/**
	 * The dot is not in the class, so a file extension ends the last segment.
	 */
	public static final String DEFAULT_BEAN_NAME_PATTERN = "(?:/([\\w\\d\\-_]+))";

	@Override
	public String getBeanNameForViewPath(FacesContext facesContext, String viewPath)
	{
		// Compile the regex pattern but only one time.
		if (beanNameRegex == null) {
			ServletContext servletContext = (ServletContext) facesContext.getExternalContext().getContext();
			String pattern = servletContext.getInitParameter("RegexPhaseCallbackSupport.beanNameRegex");
			if (StringUtils.isBlank(pattern)) {
				pattern = DEFAULT_BEAN_NAME_PATTERN;
			}
			beanNameRegex = Pattern.compile(pattern);
		}
		//
		// Use a simple regex to remove the .xhtml extension and pull out parts between / and /.
		String beanName = null;
		Matcher matcher = beanNameRegex.matcher(viewPath);
		if (matcher.find()) {
			switch (matcher.groupCount()) {
				case 0:
					beanName = null;
					break;
				case 1:
					beanName = matcher.group(1);
					// With one group, every later match is appended capitalized: the default
					// pattern on /orders/edit.xhtml finds orders, then edit, giving ordersEdit.
					boolean another = matcher.find();
					if (another) {
						StringBuilder sb = new StringBuilder(beanName);
						while (another) {
							String group = matcher.group(1);
							if (StringUtils.isNotBlank(group)) {
								sb.append(StringUtils.capitalize(matcher.group(1)));
							}
							another = matcher.find();
						}
						beanName = sb.toString();
					}
					break;
				// With several groups only the first match counts, and its groups are joined in
				// camel case.
				default:
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= matcher.groupCount(); i++) {
						if (sb.length() == 0) {
							sb.append(matcher.group(i));
						} else {
							sb.append(StringUtils.capitalize(matcher.group(i)));
						}
					}
					beanName = sb.toString();
					break;
			}
		}
		// Null when nothing matches or the pattern has no group, and then the path gets no
		// callbacks.
		return beanName;
	}

}
