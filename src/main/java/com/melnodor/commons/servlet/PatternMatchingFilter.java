/*
 * Checks each request's path within the application against exclude and include pattern lists,
 * calls the subclass's urlExcluded or urlIncluded hook, and then passes the request down the chain
 * unless the hook has committed the response. Exclusion is checked first and wins, so a path on
 * both lists only gets urlExcluded, and a path on neither gets no hook. FilterBean's field
 * injection can fill the lists from comma-separated init parameters.
 */
package com.melnodor.commons.servlet;

import com.melnodor.commons.spring.security.PasswordChangeEnforcingFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a pattern inclusion/exclusion mechanism for request URIs.
 * Provides callbacks for subclasses with an action for each case.
 */
public abstract class PatternMatchingFilter extends FilterBean {

	/**
	 * Empty by default, so without configuration no path matches and neither hook is called.
	 */
	private String[] includeUrlPatterns = ArrayUtils.EMPTY_STRING_ARRAY,
					 excludeUrlPatterns = ArrayUtils.EMPTY_STRING_ARRAY;
	
	private Logger logger = LoggerFactory.getLogger(PasswordChangeEnforcingFilter.class);
	
	public abstract void urlIncluded(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException;
	public abstract void urlExcluded(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException;
	
	public void setIncludeUrlPatterns(String[] includeUrlPatterns) {
		this.includeUrlPatterns = includeUrlPatterns;
	}
	

	public String[] getIncludeUrlPatterns() {
		return includeUrlPatterns;
	}
	
	public void setExcludeUrlPatterns(String[] excludeUrlPatterns) {
		this.excludeUrlPatterns = excludeUrlPatterns;
	}
	

	public String[] getExcludeUrlPatterns() {
		return excludeUrlPatterns;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
		ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		String requestUri = httpRequest.getRequestURI();
		// Strips the context path, so patterns are written relative to the application, e.g.
		// "/app/admin/x" under context "/app" is tested as "/admin/x".
		String requestSansContext = requestUri.substring(httpRequest.getContextPath().length());
		
		boolean isExcluded = testUrlPatternMatch(excludeUrlPatterns, requestSansContext);
		
		if (isExcluded) {
			urlExcluded(httpRequest, httpResponse);
		} else {
			boolean isIncluded = testUrlPatternMatch(includeUrlPatterns, requestSansContext);
		
			if (isIncluded) {
				urlIncluded(httpRequest, httpResponse);
			}
		}
		// A hook that redirects or sends an error commits the response, which ends processing
		// here.
		if (!response.isCommitted()) {
			chain.doFilter(request, response);
		}
	}
	
	private boolean testUrlPatternMatch(String[] patterns, String requestSansContext) {
		for (String pattern : patterns) {
			if (pattern.endsWith("**")) {
				String patternSansWildcard = pattern.substring(0, pattern.length() - 2);
				if (requestSansContext.startsWith(patternSansWildcard)) {
					return true;
				}
			} else if (pattern.endsWith("*")) {
				String patternSansWildcard = pattern.substring(0, pattern.length() - 1);
				if (requestSansContext.startsWith(patternSansWildcard)) {
					String remainder = requestSansContext.substring(patternSansWildcard.length());
					if (!remainder.contains("/")) {
						logger.debug("Pattern {} matches request URI {}", pattern, requestSansContext);
						return true;
					}
				}
			} else {
				// Without a wildcard, the path must equal the pattern exactly.
				if (requestSansContext.equals(pattern)) {
					logger.debug("Pattern {} matches request URI {}", pattern, requestSansContext);
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void destroy() {}
}
