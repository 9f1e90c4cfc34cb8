/*
 * Carries the outcome of a service call back to the client: an optional item, a success flag, a
 * message, and a map of property paths to error messages. ServiceBase and the result filter fill
 * that map from validation violations.
 */
package com.melnodor.commons.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceOperationResult<T> {

	private T item;
	private Boolean success;
	private String message;
	/**
	 * Starts empty, so callers can put errors straight into getErrors(); the four-argument
	 * constructor and setErrors replace it, possibly with null.
	 */
	private Map<String, String> errors = new HashMap<String, String>();
	
	/**
	 * One shared instance with success true and no item or message.
	 */
	public static final ServiceOperationResult<Void> simpleSuccessfulResult = new ServiceOperationResult<Void>(true);
	
	public ServiceOperationResult() {
	}

	public ServiceOperationResult(Boolean success) {
		this.success = success;
	}
	
	public ServiceOperationResult(Boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
	public ServiceOperationResult(T item, Boolean success) {
		this.item = item;
		this.success = success;
	}
	
	public ServiceOperationResult(T item, Boolean success, String message) {
		this.item = item;
		this.success = success;
		this.message = message;
	}
	
	public ServiceOperationResult(T item,  Boolean success, String message, Map<String, String> errors) {
		this.item = item;
		this.success = success;
		this.message = message;
		this.errors = errors;
	}

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	public void setErrors(Map<String, String> errors) {
		this.errors = errors;
	}
}
