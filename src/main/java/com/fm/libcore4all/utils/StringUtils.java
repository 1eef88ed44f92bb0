/*
 * Small static string helpers with no state of their own: null-or-empty checks and defaults, an
 * MD5 hex digest of a string's UTF-8 bytes, and a form check of a typed licence key against one
 * precompiled pattern.
 */
package com.fm.libcore4all.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * The form of a licence key as the player accepts it for sending to the server: 4 to 64
     * letters, digits, '-' or '_'. The form says nothing about validity, which only the server's
     * licence check decides.
     */
    private static final Pattern LICENSE_KEY_FORM = Pattern.compile("[A-Za-z0-9_-]{4,64}");

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * The value, or defaultValue when the value is null or "".
     */
    public static String checkEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /**
     * The value, or "" for null.
     */
    public static String checkNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask lifts the signed byte into 0..255, so byte -1 prints as "ff" rather
                // than as a negative number, and %02x pads 10 to "0a" so every byte gives exactly
                // two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer MD5, so this is not expected; it is rethrown
            // unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks only the form of an entered licence key (see LICENSE_KEY_FORM) before it is sent to
     * the server; it does not tell whether the key is valid.
     */
    public static boolean checkLicenseKeyString(String key) {
        // matches() demands that the whole key fits, so "ab cd" fails on the space; null is
        // refused before the matcher is built.
        return key != null && LICENSE_KEY_FORM.matcher(key).matches();
    }
}
