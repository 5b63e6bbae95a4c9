/*
 * Stand-in for the speech SDK's voiceprint helper, which cannot be had.
 */
package com.iflytek.cloud.util;

import java.security.SecureRandom;

public class VerifierUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A password of that many digits. */
    public static String generateNumberPassword(int length) {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < length; i++) {
            password.append(RANDOM.nextInt(10));
        }
        return password.toString();
    }
}
