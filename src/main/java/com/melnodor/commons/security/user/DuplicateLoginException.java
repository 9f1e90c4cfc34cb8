package com.melnodor.commons.security.user;

/**
 * Exception used when an attempt is made to add a new user but there is already someone in the system using
 * the same login.
 */
public class DuplicateLoginException extends Exception {

    public DuplicateLoginException(String login) {
        super(login);
    }

}
