package com.melnodor.commons.security.user;

/**
 * <p>Fetch options for {@link IUserService} user lookups</p>
 */
public enum UserFetchOptions {
    /**
     * Declares no constants, so null is the only value a parameter of this type can hold.
     */
    ;
}
