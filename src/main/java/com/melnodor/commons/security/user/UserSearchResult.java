/*
 * Read-only row of a user search, filled through the FieldMapping annotations from User. The class
 * has no setters, so values reach its private fields only through a mechanism that sets private
 * fields directly, such as that mapping.
 */
package com.melnodor.commons.security.user;

import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.data.FieldMapping;

import java.util.Date;

/**
 * A user as a search lists it, read from User.
 */
@EntityMapping("com.melnodor.commons.domain.User")
public class UserSearchResult {

    @FieldMapping(identifier = true)
    private Long id;

    @FieldMapping
    private String username;

    @FieldMapping
    private String firstName;

    @FieldMapping
    private String lastName;

    @FieldMapping
    private String email;

    @FieldMapping
    private Boolean enabled;

    /**
     * Returns the bean's own Date instance, so a caller that changes it changes the bean.
     */
    @FieldMapping
    private Date lastLoginDate;

    public UserSearchResult() {
    }

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }
}
