package com.melnodor.commons.servlet;

import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Copies each filter init parameter into the field of the same name on the concrete filter class.
 */
public abstract class FilterBean implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
		
		@SuppressWarnings("unchecked")
		Enumeration<String> paramEnum = filterConfig.getInitParameterNames();
		
		while (paramEnum.hasMoreElements()) {
			String paramName = paramEnum.nextElement(),
				   paramValue = filterConfig.getInitParameter(paramName);
			try {
				// Looks at the fields of the runtime class and of its superclasses; an unknown name
				// fails init.
				Field field = ReflectionUtils.findField(this.getClass(), paramName);
				if (field == null) {
					throw new NoSuchFieldException(paramName);
				}
				field.setAccessible(true);
				// Converts the string value to the field's type, for example "true" to a boolean, or
				// "/a/**,/b/*" to a String[] of two patterns.
				Object paramObj = new SimpleTypeConverter().convertIfNecessary(field.getType().isArray()
						? StringUtils.tokenizeToStringArray(paramValue, ",") : paramValue, field.getType());
				field.set(this, paramObj);
			} catch (IllegalAccessException iae) {
				throw new ServletException("Cannot apply init param " + paramName + " to " + this.getClass().getName() + ", inaccessible property");
			} catch (NoSuchFieldException nsfe) {
				throw new ServletException("Cannot apply init param " + paramName + " to " + this.getClass().getName() + ", no field available");
			}
		}
	}
}
