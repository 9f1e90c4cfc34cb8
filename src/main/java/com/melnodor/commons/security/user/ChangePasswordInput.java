/*
 * Form bean for a password change. Only newPassword carries a constraint, which requires it to be
 * non-blank; the token and loginOnSuccess may stay null.
 */
package com.melnodor.commons.security.user;

import org.hibernate.validator.constraints.NotBlank;

/**
 * A password change: with a reset token, or for the logged-in user when there is none.
 */
public class ChangePasswordInput {

    private String passwordResetToken;

    @NotBlank
    private String newPassword;

    private Boolean loginOnSuccess;

    public String getPasswordResetToken() {
        return passwordResetToken;
    }

    public void setPasswordResetToken(String passwordResetToken) {
        this.passwordResetToken = passwordResetToken;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Returns the wrapper, so a caller that unboxes it must expect null when the flag was never
     * set.
     */
    public Boolean isLoginOnSuccess() {
        return loginOnSuccess;
    }

    public void setLoginOnSuccess(Boolean loginOnSuccess) {
        this.loginOnSuccess = loginOnSuccess;
    }
}
