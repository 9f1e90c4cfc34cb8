/*
 * Gives service classes shared helpers: finding the current user through an optional security
 * provider and the entity manager, validating inputs with one Bean Validation validator shared by
 * all instances, and turning violations into property-to-message maps or failed results. It also
 * looks up localized messages and turns uncaught exceptions into failed results. The validator is
 * built in init, so the validation helpers need that post-construct step to have run first.
 */
package com.melnodor.commons.service;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.dao.Predicate;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.security.ISecurityProvider;
import com.melnodor.commons.validation.CustomValidationException;

import java.util.HashMap;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public class ServiceBase {
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired(required = false)
	protected ISecurityProvider securityProvider;
	
	@Autowired(required = true)
	protected IEntityManager entityManager;
	
	/**
	 * Static, so every subclass instance uses the validator that the first initialized instance
	 * built.
	 */
	private static Validator validator;
	
	@Autowired(required = false)
	private MessageSource messages; 
	
	@PostConstruct
	public void init() {
		// Later instances find the validator already built and reuse it.
		if (validator == null) {
			ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
	        validator = factory.getValidator();
		}
	}

	// Default behavior loads an entity with the username extracted from the security provider
	// Can be overridden by subclasses
	protected User getSessionUser() {
		if (securityProvider == null) {
			throw new RuntimeException("No security provider is configured for this service");
		}
		// A principal that is a User is returned as is, and a String is taken as a username and
		// looked up; any other type, including null, yields null.
		Object principal = securityProvider.getPrincipal();
		if (principal instanceof User) {
			return (User) principal;
		} else {
			if (principal instanceof String) {
				return entityManager.findByPredicate(User.class, Predicate.equalTo("username", principal));
			}
		}
		return null;
	}
	
	// Throws exception
	protected <T> void assertInputIsValid(T input) throws CustomValidationException {
		assertInputIsValid(input, null);
	}
	
	// Throws exception
	protected <T> void assertInputIsValid(T input, String message) throws CustomValidationException {
		Set<ConstraintViolation<T>> violations = validator.validate(input);
		if (violations.size() > 0) {
			// The violations travel with the exception, so a caller can map each property path to
			// its message.
			throw new CustomValidationException(message == null ? "Input validation failed" : message, violations.toArray());
		}
	}
	
	protected <T> Set<ConstraintViolation<T>> validateInput(T input) {
		return validator.validate(input);
	}
	
	protected <T> HashMap<String, String> mapConstraintViolations(Set<ConstraintViolation<T>> violations) {
		HashMap<String, String> errors = new HashMap<String, String>();
		for (ConstraintViolation<T> v: violations) {
			// A second violation on the same property path overwrites the first, so each path
			// keeps only one message.
			errors.put(v.getPropertyPath().toString(), v.getMessage());
		}
		return errors;
	}
	
	// Returns a ServiceOperationResult if there are validation errors, otherwise null
	protected <T, R> ServiceOperationResult<R> getValidationErrors(T input) {
		Set<ConstraintViolation<T>> violations = validator.validate(input);
		if (violations.size() > 0) {
			// The failed result has no item; its errors map starts empty and is filled below with
			// one message per property path.
			ServiceOperationResult<R> result = new ServiceOperationResult<R>(null, false, "Validation failed");
			for (ConstraintViolation<T> v: violations) {
				result.getErrors().put(v.getPropertyPath().toString(), v.getMessage());
			}
			return result;
		} else {
			return null;
		}
	}
	
	protected String getMessage(String key, Object... params) {
		return messages.getMessage(key, params, null);
	}
	
	protected String getDefaultMessage(String key, String defaultMessage, Object... params) {
		try {
			// Any exception from the lookup, such as a missing key or no injected message source,
			// falls back to String.format on the default, e.g. "Hello %s" with "x" gives "Hello
			// x".
			return getMessage(key, params);
		} catch (Exception e) {
			return String.format(defaultMessage, params);
		}
	}
	
	/**
	 * With no type named in the annotation, the Exception parameter makes this handle every
	 * exception from handler methods of a subclass used as a Spring MVC controller, and the result
	 * becomes the response body.
	 */
	@ExceptionHandler
	public @ResponseBody ServiceOperationResult<Void> handleException(Exception e) {
		logger.error("Unhandled service exception", e);
		// Only one level is unwrapped: for a wrapping exception, the inner message becomes the
		// result message, with success false.
		if (e.getCause() != null) {
			return new ServiceOperationResult<Void>(false, e.getCause().getMessage());
		} else {
			return new ServiceOperationResult<Void>(false, e.getMessage());
		}
	}
}
