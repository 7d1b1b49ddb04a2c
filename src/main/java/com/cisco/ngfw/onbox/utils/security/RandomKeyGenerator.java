/*
 * Builds random alphanumeric keys by drawing each character from a 62-character set with one
 * shared SecureRandom.
 */
package com.cisco.ngfw.onbox.utils.security;

import java.security.SecureRandom;

/**
 * Random keys and pass phrases.
 */
public final class RandomKeyGenerator {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomKeyGenerator() {
    }

    /**
     * @return a key of the length, of letters and digits drawn by a secure random generator
     */
    public static String generateKey(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each character uniformly. Length 0 yields an empty string, and a
            // negative length throws when the StringBuilder is sized.
            key.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return key.toString();
    }
}
