package com.melnodor.commons.security;

import java.util.List;

import org.springframework.security.access.AccessDeniedException;

/**
 * Implemented by an object that knows how to query and update the security state for a user.
 */
public interface ISecurityProvider {

    /**
     * True if the user is currently authenticated.
     *
     * @return true if the user is currently authenticated
     */
    boolean isAuthenticated();

    /**
     * Get the user principal if the user is authenticated.
     * @return user principal
     * @throws SecurityException if invoked and user is not authenticated
     */
    Object getPrincipal() throws SecurityException;

    /**
     * Get the list of the logged in user's roles as a collection of String role values.
     * @return list of the logged in user's roles as a collection of String role values
     */
    List<String> getRoles();

    /**
     * Authenticate the user given the authentication key and password credentials.
     *
     * Depending on the implementation, the authentication key could be an e-mail address, a user login, or
     * even a user ID.
     *
     * @return result of the authentication attempt
     */
    AuthenticationResult authenticate(String key, String password);

    /**
     * Change the user account authentication data for the user associated with the passed principal.
     * @param principal user account
     * @param newPassword password to assign
     * @param roles updated roles
     */
    public void changeAuthentication(Object principal, String newPassword, String... roles);

    /**
     * Log out the user and clear out any authentication data.
     */
    public void logout();

    /**
     * Whether the currently logged in user has a particular role.
     * @param role role toString
     * @return true if the user has the specific role
     */
    public boolean hasRole(Object role);

    /**
     * Ensure the currently logged in user has a particular role.
     * @param role role toString
     * @throws org.springframework.security.access.AccessDeniedException if the user does not have the specific role
     */
    public void assertHasRole(Object role) throws AccessDeniedException;

    /**
     * Determine if the currently logged in user has at least one of more roles.
     * @param roles roles toString
     * @return true if the user has at least one of more roles
     */
    public boolean hasAnyRole(Object... roles);

    /**
     * Ensure the currently logged in user has at least one of more roles.
     * @param roles roles toString
     * @throws AccessDeniedException if the user does not have any of the roles
     */
    public void assertHasAnyRole(Object... roles) throws AccessDeniedException;

}
