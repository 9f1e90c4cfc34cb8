/*
 * Form bean that the entity builder maps onto User through its FieldMapping annotations.
 * Validation requires a non-blank username and, when an email is given, a value in email form.
 * putAll copies another input field by field.
 */
package com.melnodor.commons.security.user;

import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.data.FieldMapping;

import java.util.List;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Input for adding and editing a user, mapped onto User. The roles are role ids. A null password
 * or enabled flag leaves the stored value; the service hashes the password.
 */
@EntityMapping("com.melnodor.commons.domain.User")
public class UserInput {

    /**
     * Marked as identifier and mapped to id: as EntityBuilderTest shows, a non-null value makes
     * the builder load that User and apply the changes to it, while null creates a new one.
     */
    @FieldMapping(value = "id", identifier = true)
    private Long userId;

    @NotBlank
    @FieldMapping
    private String username;

    @FieldMapping(ignoreNull = true)
    private String password;

    @Email
    @FieldMapping
    private String email;

    @FieldMapping
    private String firstName;

    @FieldMapping
    private String lastName;

    @FieldMapping(ignoreNull = true)
    private Boolean enabled;

    /**
     * Each id is matched against the id of the User's roles. In EntityBuilderTest a new list
     * replaces the roles, and an empty list clears them.
     */
    @FieldMapping(value = "roles.id", identifier = true)
    private List<Long> roles;

    public UserInput() {
    }

    /**
     * Copies the values of another input into this one.
     */
    public void putAll(UserInput other) {
        // Shallow copy: roles shares the other input's list, so a later change to that list shows
        // in both inputs.
        userId = other.userId;
        username = other.username;
        password = other.password;
        email = other.email;
        firstName = other.firstName;
        lastName = other.lastName;
        enabled = other.enabled;
        roles = other.roles;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<Long> getRoles() {
        return roles;
    }

    public void setRoles(List<Long> roles) {
        this.roles = roles;
    }
}
