package com.melnodor.commons.security.user;

import com.melnodor.commons.domain.Role;

import java.util.List;

/**
 * Data for the user search form: the roles to choose from.
 */
public class UserSearchOptions {

    private List<? extends Role> roles;

    public UserSearchOptions() {
    }

    public List<? extends Role> getRoles() {
        return roles;
    }

    public void setRoles(List<? extends Role> roles) {
        this.roles = roles;
    }
}
