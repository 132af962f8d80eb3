/*
 * Static helpers for the top-up connection: md5Hex builds the login hash the requests carry, and
 * sendLogout frames a logout message byte by byte with putShort and putAttribute, then writes it
 * to a socket that is already open.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The app's own top-up helpers: the login hash, a byte range copy and the logout message.
 */
public final class TopUpHelper {

    /** Logout request: [type][body length][769 loginId][770 hash], all lengths u16 big-endian. */
    private static final int LOGOUT = 272;

    /** Lowercase hex MD5 of the UTF-8 text. */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so each byte becomes exactly two hex digits and the 16
                // digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] copyRange(byte[] source, int offset, int length) {
        // Offset 2 with length 3 copies source[2..4]; a range running past the end is padded with
        // zero bytes.
        return Arrays.copyOfRange(source, offset, offset + length);
    }

    /** Sends the logout message; a closed or broken socket is only logged. */
    public static void sendLogout(Socket socket, String loginId, String hash) {
        // A null login id goes out as an empty attribute; hash must not be null.
        byte[] id = loginId == null ? new byte[0] : loginId.getBytes(StandardCharsets.UTF_8);
        byte[] key = hash.getBytes(StandardCharsets.UTF_8);
        // A 4-byte header, then 4 bytes (id and length) before each value: a 2-byte id and a
        // 32-character hash give 46 bytes.
        byte[] message = new byte[4 + 4 + id.length + 4 + key.length];
        int pos = putShort(message, 0, LOGOUT);
        // The body length leaves out the header, so 46 gives 42.
        pos = putShort(message, pos, message.length - 4);
        pos = putAttribute(message, pos, 769, id);
        putAttribute(message, pos, 770, key);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(message);
            out.flush();
        } catch (Exception e) {
            Log.e("TopUpLogout", e.toString());
        }
    }

    private static int putAttribute(byte[] message, int pos, int id, byte[] value) {
        pos = putShort(message, pos, id);
        pos = putShort(message, pos, value.length);
        System.arraycopy(value, 0, message, pos, value.length);
        return pos + value.length;
    }

    /**
     * Writes the low 16 bits big-endian, so 272 becomes 0x01 0x10, and returns the next free
     * position.
     */
    private static int putShort(byte[] message, int pos, int value) {
        message[pos] = (byte) (value >> 8);
        message[pos + 1] = (byte) value;
        return pos + 2;
    }
}
