package com.melnodor.commons.dao;

/**
 * A write or a read that breaks the integrity of the data, such as a foreign key.
 */
public class DataIntegrityException extends DataAccessException {

    public DataIntegrityException(String message) {
        super(message);
    }

    public DataIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
