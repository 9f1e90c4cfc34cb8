package com.melnodor.commons.security;

/**
 * The basic reasons why authentication could fail.
 */
public enum AuthenticationFailedReason {
    /**
     * The user id and password combination was wrong.
     */
    BadCredentials,

    /**
     * The password is about to expire.
     */
    PasswordExpiring,

    /**
     * The password has expired.
     */
    PasswordExpired,

    /**
     * The user account has expired.
     */
    AccountExpired,

    /**
     * The user account has been disabled.
     */
    AccountDisabled,

    /**
     * The user account is locked.
     */
    AccountLocked
}
