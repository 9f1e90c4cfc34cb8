/*
 * Makes temporary passwords, grades password strength and hashes passwords, using one SecureRandom
 * shared by all instances for generation.
 */
package com.melnodor.commons.security.user;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class DefaultPasswordGenerator implements IPasswordGenerator{
    private static final SecureRandom RANDOM = new SecureRandom();

    public String generateTemporaryPassword() {
        // Eight random characters, letters and digits only.
        return RandomStringUtils.random(8, 0, 0, true, true, null, RANDOM);
    }

    public PasswordStrength getPasswordStrength(String password) {
        if (password.length() < 6) {
            return PasswordStrength.Unacceptable;
        } else {
            // Each check adds one point: "abcdef" scores 0 (Weak), "abcdefg1" scores 2 for digit
            // and length (Moderate), "Abcdef1!" scores 4 (Strong). Anything shorter than six is
            // Unacceptable first, and a null password throws NullPointerException.
            int hasCaps = password.toLowerCase().equals(password) ? 0 : 1;
            int hasNumeric = StringUtils.containsAny(password, "1234567890")  ? 1 : 0;
            int hasSpecial = StringUtils.containsAny(password, "!@#$%^&*") ? 1 : 0;
            int hasLength = password.length() >= 8 ? 1 : 0;
            int numericStrength = hasCaps + hasNumeric + hasSpecial + hasLength;
            switch(numericStrength) {
                case 0:
                case 1:
                    return PasswordStrength.Weak;
                case 2:
                    return PasswordStrength.Moderate;
                default:
                    return PasswordStrength.Strong;
            }
        }
    }

	@Override
    public String getPasswordHash(String password) {
        MessageDigest md = null;
        try {
            // Java platforms are required to provide MD5, so the empty catch is not expected to
            // run, and the assert checks only when assertions are enabled. The result is 32
            // lowercase hex digits.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignore) {
        }
        assert md != null;
        md.update(password.getBytes(Charset.forName("UTF-8")));

        return String.valueOf(Hex.encodeHex(md.digest()));
    }
}
