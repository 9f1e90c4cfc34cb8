/*
 * Answers the ISecurityProvider calls from the security context of the current thread.
 * getAuthentication filters out missing, unauthenticated and anonymous logins, and
 * isAuthenticated, getPrincipal, getRoles and the role checks built on getRoles all go through it.
 * authenticate asks the AuthenticationManager and stores a successful result in the context.
 * changeAuthentication replaces the context's login without any check, and logout clears it.
 * Failed logins come back as AuthenticationResult values whose reason is mapped from the exception
 * type.
 */
package com.melnodor.commons.spring.security;

import com.melnodor.commons.security.AuthenticationFailedReason;
import com.melnodor.commons.security.AuthenticationResult;
import com.melnodor.commons.security.ISecurityProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * ISecurityProvider over Spring Security: the security context of the current thread holds the
 * login, and the AuthenticationManager checks passwords.
 */
public class SpringSecurityProvider implements ISecurityProvider {

	private Logger logger = LoggerFactory.getLogger(SpringSecurityProvider.class);

	/**
	 * The injection is optional, so the field stays null until the setter is called. authenticate
	 * uses it with no null check, so it must be set before any login.
	 */
	@Autowired(required = false)
	private AuthenticationManager authenticationManager;

	public void setAuthenticationManager(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	private Authentication getAuthentication() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// An anonymous token can report itself as authenticated, so it is excluded by type to
		// treat anonymous visitors as logged out.
		if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
			return null;
		}
		return authentication;
	}

	@Override
	public boolean isAuthenticated() {
		return getAuthentication() != null;
	}

	@Override
	public Object getPrincipal() throws SecurityException {
		Authentication authentication = getAuthentication();
		if (authentication == null) {
			throw new SecurityException("No user is logged in");
		}
		return authentication.getPrincipal();
	}

	@Override
	public List<String> getRoles() {
		List<String> roles = new ArrayList<String>();
		Authentication authentication = getAuthentication();
		if (authentication != null) {
			// Authorities are read as their string names. With no login the result is an empty
			// list, never null.
			for (GrantedAuthority authority : authentication.getAuthorities()) {
				roles.add(authority.getAuthority());
			}
		}
		return roles;
	}

	@Override
	public AuthenticationResult authenticate(String key, String password) {
		try {
			Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(key, password));
			// Stored in the current thread's context so that later calls such as getPrincipal and
			// getRoles see the new login.
			SecurityContextHolder.getContext().setAuthentication(authentication);
			return new AuthenticationResult(authentication.getPrincipal());
		} catch (AuthenticationException e) {
			// Only the key and the exception message are logged; the password is not.
			logger.info("Authentication failed for {}: {}", key, e.getMessage());
			return new AuthenticationResult(getFailureReason(e));
		}
	}

	/**
	 * The first matching subclass wins. Any other AuthenticationException, for example
	 * BadCredentialsException, falls through to BadCredentials.
	 */
	private AuthenticationFailedReason getFailureReason(AuthenticationException e) {
		if (e instanceof CredentialsExpiredException) {
			return AuthenticationFailedReason.PasswordExpired;
		} else if (e instanceof AccountExpiredException) {
			return AuthenticationFailedReason.AccountExpired;
		} else if (e instanceof DisabledException) {
			return AuthenticationFailedReason.AccountDisabled;
		} else if (e instanceof LockedException) {
			return AuthenticationFailedReason.AccountLocked;
		}
		return AuthenticationFailedReason.BadCredentials;
	}

	@Override
	public void changeAuthentication(Object principal, String newPassword, String... roles) {
		// Each role string becomes one authority, so getRoles afterwards returns exactly these
		// names; no AuthenticationManager check is made.
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		for (String role : roles) {
			authorities.add(new GrantedAuthorityImpl(role));
		}
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(principal, newPassword, authorities));
	}

	@Override
	public void logout() {
		SecurityContextHolder.clearContext();
	}

	@Override
	public boolean hasRole(Object role) {
		// Compares role.toString() with the authority names, so an enum or a string works when its
		// toString is the authority name; a null role throws NullPointerException.
		return getRoles().contains(role.toString());
	}

	@Override
	public void assertHasRole(Object role) throws AccessDeniedException {
		if (!hasRole(role)) {
			throw new AccessDeniedException("Role " + role + " is required");
		}
	}

	@Override
	public boolean hasAnyRole(Object... roles) {
		// Stops at the first role that is held. With no arguments the answer is false, so
		// assertHasAnyRole called with no roles always throws.
		for (Object role : roles) {
			if (hasRole(role)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void assertHasAnyRole(Object... roles) throws AccessDeniedException {
		if (!hasAnyRole(roles)) {
			throw new AccessDeniedException("One of the roles " + Arrays.toString(roles) + " is required");
		}
	}
}
