/*
 * Carries the outcome of one login attempt and is never changed after construction. The principal
 * constructor marks success with no reason, and the reason constructor marks failure with no
 * principal.
 */
package com.melnodor.commons.security;

/**
 * Outcome of an authentication attempt: the principal when it succeeded, the reason when it
 * failed.
 */
public class AuthenticationResult {

    /**
     * Set by the choice of constructor, not by whether the principal passed in is null.
     */
    private final boolean authenticated;

    private final Object principal;

    private final AuthenticationFailedReason failureReason;

    public AuthenticationResult(Object principal) {
        this.authenticated = true;
        this.principal = principal;
        this.failureReason = null;
    }

    public AuthenticationResult(AuthenticationFailedReason failureReason) {
        this.authenticated = false;
        this.principal = null;
        this.failureReason = failureReason;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Object getPrincipal() {
        return principal;
    }

    public AuthenticationFailedReason getFailureReason() {
        return failureReason;
    }
}
