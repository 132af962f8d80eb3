/*
 * Turns a string into the lowercase hexadecimal SHA-1 digest of its UTF-8 bytes, always 40
 * characters.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lowercase hex SHA-1 of a string's UTF-8 bytes.
 */
public final class StringHasher {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0–255, so -1 prints as ff, and %02x
                // pads small values, so 10 prints as 0a.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
