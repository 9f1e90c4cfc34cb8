package com.melnodor.commons.security.user;

/**
 * Enumeration of password strengths
 *
 */
public enum PasswordStrength {
    /**
     * Declared from weakest to strongest, so ordinal() and compareTo() rank strength. Reordering
     * the constants changes every comparison.
     */
    Unacceptable, Weak, Moderate, Strong;
}
