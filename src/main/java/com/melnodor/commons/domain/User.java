/*
 * Entity for the users table that also serves as Spring Security's UserDetails. Persistent columns
 * hold the credentials, the reset token, audit dates and ids, and the eagerly loaded roles. Two
 * transient fields carry the password-expired flag and the granted authorities, and both are set
 * from outside. The password, its history and the reset token are kept out of JSON output.
 */
package com.melnodor.commons.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * An application user and its roles; Spring Security's UserDetails. The authorities are not
 * stored: the user service fills them at login.
 */
@Entity(name = "User")
@Table(name = "users")
public class User extends EntityBase implements UserDetails {

    @Column(name = "username", nullable = false, unique = true)
    private String username;

    @Column(name = "password")
    private String password;

    /**
     * Up to 1024 characters; read by the reuse check for recent passwords.
     */
    @Column(name = "password_history", length = 1024)
    private String passwordHistory;

    @Column(name = "password_reset_token")
    private String passwordResetToken;

    /**
     * Start time of the current reset token; a token whose reset date is eleven days old is
     * refused as expired.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "password_reset_date")
    private Date passwordResetDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_password_change_date")
    private Date lastPasswordChangeDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_date")
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified_date")
    private Date lastModifiedDate;

    @Column(name = "creating_user_id")
    private Long creatingUserId;

    @Column(name = "last_modifying_user_id")
    private Long lastModifyingUserId;

    @Column(name = "enabled")
    private boolean enabled;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_login_date")
    private Date lastLoginDate;

    @Column(name = "email")
    private String email;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "locale")
    private String locale;

    /**
     * Eager, so the roles are loaded together with the user and can be read after the persistence
     * session closes.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_roles", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private List<Role> roles = new ArrayList<Role>();

    /**
     * Not stored; reset to false on each load and set by whoever loads the user, and it alone
     * decides isCredentialsNonExpired.
     */
    @Transient
    private boolean passwordExpired;

    /**
     * Not stored and with no setter; getAuthorities returns this collection itself, so authorities
     * are added to it in place.
     */
    @Transient
    private Collection<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Ignored for JSON, like the history and the reset token, so the REST replies never carry
     * them.
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @JsonIgnore
    public String getPasswordHistory() {
        return passwordHistory;
    }

    public void setPasswordHistory(String passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    @JsonIgnore
    public String getPasswordResetToken() {
        return passwordResetToken;
    }

    public void setPasswordResetToken(String passwordResetToken) {
        this.passwordResetToken = passwordResetToken;
    }

    public Date getPasswordResetDate() {
        return passwordResetDate;
    }

    public void setPasswordResetDate(Date passwordResetDate) {
        this.passwordResetDate = passwordResetDate;
    }

    public Date getLastPasswordChangeDate() {
        return lastPasswordChangeDate;
    }

    public void setLastPasswordChangeDate(Date lastPasswordChangeDate) {
        this.lastPasswordChangeDate = lastPasswordChangeDate;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Long getCreatingUserId() {
        return creatingUserId;
    }

    public void setCreatingUserId(Long creatingUserId) {
        this.creatingUserId = creatingUserId;
    }

    public Long getLastModifyingUserId() {
        return lastModifyingUserId;
    }

    public void setLastModifyingUserId(Long lastModifyingUserId) {
        this.lastModifyingUserId = lastModifyingUserId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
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

    public String getFirstAndLastName() {
        // Missing names become empty and the outer spaces are trimmed, e.g. first "Jane" with no
        // last name gives "Jane", and two nulls give "".
        return StringUtils.trimToEmpty(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public Collection<GrantedAuthority> getAuthorities() {
        return authorities;
    }

    /**
     * Accounts never expire or lock here; only the enabled flag and the password-expired flag can
     * stop a login.
     */
    public boolean isAccountNonExpired() {
        return true;
    }

    public boolean isAccountNonLocked() {
        return true;
    }

    public boolean isCredentialsNonExpired() {
        return !passwordExpired;
    }
}
