/*
 * Sends users who are flagged for a password change to the change page. For each request that the
 * PatternMatchingFilter base treats as included, an authentication holding ROLE_CHANGE_PASSWORD is
 * redirected to passwordChangeUrl. Spring must call afterPropertiesSet after the setter has run.
 * That method rejects a blank URL and adds the URL to the exclude patterns, so requests for the
 * change page itself are not redirected again.
 */
package com.melnodor.commons.spring.security;

import com.melnodor.commons.servlet.PatternMatchingFilter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class PasswordChangeEnforcingFilter  extends PatternMatchingFilter implements InitializingBean {

	private Logger logger = LoggerFactory.getLogger(PasswordChangeEnforcingFilter.class);
	
	private String passwordChangeUrl;
	
	
	
	/**
	 * @param passwordChangeUrl the passwordChangeUrl to set
	 */
	public void setPasswordChangeUrl(String passwordChangeUrl) {
		this.passwordChangeUrl = passwordChangeUrl;
	}



	public PasswordChangeEnforcingFilter() {
		
	}



	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		
		// Blank covers null, empty and whitespace-only values, so the URL used in urlIncluded is
		// never null.
		if ( StringUtils.isBlank( passwordChangeUrl ) ) {
			throw new ServletException("Bad configuration for filter.  A passwordChangeUrl is required");
		}
		
		// Appends to any configured patterns, e.g. {"/login"} becomes {"/login", "/password"};
		// with none configured, ArrayUtils.add returns a one-element array.
		this.setExcludeUrlPatterns( (String[]) ArrayUtils.add( getExcludeUrlPatterns(), passwordChangeUrl) );
	}



	/* (non-Javadoc)
	 * @see com.melnodor.commons.servlet.PatternMatchingFilter#urlIncluded(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void urlIncluded(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// With no authentication in the security context, the request is left alone.
		if ( auth != null ) {
			logger.debug("Checking authentication '{}' for ROLE_CHANGE_PASSWORD authority", auth.getName());
			for ( GrantedAuthority authority : auth.getAuthorities() ) {
				if ( authority.getAuthority().equals("ROLE_CHANGE_PASSWORD") ) {
					String redirect = passwordChangeUrl; 
					// A context-relative URL gets the context path, e.g. "/password" under context
					// "/app" redirects to "/app/password"; other values are sent unchanged.
					if ( passwordChangeUrl.startsWith("/") ) {
						redirect = request.getContextPath() + passwordChangeUrl;
					}
					logger.info("Authenticated user has ROLE_CHANGE_PASSWORD authority.  Redirecting to {}", redirect);
					response.sendRedirect( redirect );
					// Stop at the first match so the redirect is sent only once.
					return;
				}
			}
		}
	}



	/* (non-Javadoc)
	 * @see com.melnodor.commons.servlet.PatternMatchingFilter#urlExcluded(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void urlExcluded(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		// nothing to do
		
	}
	
	
	
	
	
	
}
