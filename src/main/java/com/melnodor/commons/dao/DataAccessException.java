/*
 * Unchecked base of the data access errors, so callers need not declare them;
 * DataIntegrityException extends it.
 */
package com.melnodor.commons.dao;

/**
 * Base of the data access errors; unchecked.
 */
public class DataAccessException extends RuntimeException {

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
