package com.melnodor.commons.servlet;

import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.commons.beanutils.ConvertUtils;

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
				// Looks only at fields declared on the runtime class itself, not on its
				// superclasses; an unknown name fails init.
				Field field = this.getClass().getDeclaredField(paramName);
				field.setAccessible(true);
				// Converts the string value to the field's type, for example "true" to a boolean.
				Object paramObj = ConvertUtils.convert(paramValue, field.getType());
				field.set(this, paramObj);
			} catch (IllegalAccessException iae) {
				throw new ServletException("Cannot apply init param " + paramName + " to " + this.getClass().getName() + ", inaccessible property");
			} catch (NoSuchFieldException nsfe) {
				throw new ServletException("Cannot apply init param " + paramName + " to " + this.getClass().getName() + ", no field available");
			}
		}
	}
}
