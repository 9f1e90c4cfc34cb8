/*
 * Turns an exception that escapes the rest of the filter chain into a JSON failure response. The
 * chain runs normally. When it throws an exception that has a cause, the cause's message becomes a
 * failed ServiceOperationResult, and validation violations fill its errors map. The JSON mapper
 * taken from the Spring context at init then writes it as the body. Exceptions without a cause go
 * on as ServletExceptions instead.
 */
package com.melnodor.commons.service;

import com.melnodor.commons.validation.CustomValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.validation.ConstraintViolation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ServiceOperationResultFilter implements Filter {
	
	private Logger logger = LoggerFactory.getLogger(ServiceOperationResultFilter.class);
	
	protected WebApplicationContext springContext;
	
	private JsonObjectMapper jsonMapper;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		ServletContext servletContext = filterConfig.getServletContext();
		// Throws if the servlet context has no Spring web application context, so the filter fails
		// to start.
		springContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
		jsonMapper = springContext.getBean(JsonObjectMapper.class);
		if (jsonMapper == null) {
			throw new ServletException("Could not locate a JsonObjectMapper in the Spring context of this web application");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
		ServletException {
		
		try {
			filterChain.doFilter(request, response);
		} catch (Exception ex) {
			// Only the direct cause is examined; its message and type shape the response.
			Throwable e = ex.getCause();
			if (e == null) {
				if (ex instanceof ServletException) {
					throw (ServletException) ex;
				} else {
					// Wrapping keeps within the declared ServletException while keeping the
					// original as the cause.
					throw new ServletException("A system error has occurred", ex);
				}
			}
			logger.error("Caught unhandled exception: " + e.getMessage(), e);
			ServiceOperationResult<Void> result = new ServiceOperationResult<Void>(null, false, e.getMessage());
			if (e.getMessage() == null) {
				result.setMessage("Unknown error occurred");
			}
			// Each violation is keyed by its property path, so a field with two violations keeps
			// only the later message.
			if (e instanceof CustomValidationException) {
				CustomValidationException cve = (CustomValidationException) e;
				Map<String, String> errors = new HashMap<String, String>();
				for (Object violation: cve.getViolations()) {
					ConstraintViolation cv = (ConstraintViolation) violation;
					errors.put(cv.getPropertyPath().toString(), cv.getMessage());
				}
				result.setErrors(errors);
			}
			// The body is serialized into a byte buffer first, so its length can be set before
			// anything is written to the response.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			jsonMapper.writeValue(new OutputStreamWriter(baos, "UTF-8"), result);
			byte[] bytes = baos.toByteArray();
			// The writer then encodes as UTF-8 too, so the length holds
			response.setContentType("application/json;charset=UTF-8");
			response.setContentLength(bytes.length);
			PrintWriter writer = response.getWriter();
			writer.write(new String(bytes, "UTF-8"));
			// Closing the writer ends the response body, so nothing later in the request can add
			// to it.
			writer.close();
		}
	}
	
	@Override
	public void destroy() {}
}
