/*
 * Unchecked exception declared by the insert, saveOrUpdate and update operations, carrying a
 * message and its cause.
 */
package com.melnodor.commons.dao;

public class DuplicateDataException extends RuntimeException {

    public DuplicateDataException(String message, Throwable cause) {
        super(message, cause);
    }

}
