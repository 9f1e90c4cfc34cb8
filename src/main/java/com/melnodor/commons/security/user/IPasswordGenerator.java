package com.melnodor.commons.security.user;

public interface IPasswordGenerator {
    /**
     * Generate a password strong enough for use when assigning temporary
     * passwords.
     *
     * @return password
     */
    String generateTemporaryPassword();

    /**
     * Get and return the strength of the password. Note that the password may be
     * invalid for any number of reasons, such as too short.
     *
     * @param password password to grade
     * @return password strength
     */
    PasswordStrength getPasswordStrength(String password);

    /**
     * Get a hash of the password.
     * @param password password
     * @return password hash
     */
    String getPasswordHash(String password);
}
