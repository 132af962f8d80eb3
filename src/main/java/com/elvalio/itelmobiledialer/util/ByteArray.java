package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer for SIP text: the first length bytes of bytes are the content. Text goes
 * in and out as UTF-8. Search and copy helpers work on the raw bytes, so positions are byte
 * positions.
 */
public final class ByteArray implements Serializable {

    private static final long serialVersionUID = 1L;

    public byte[] bytes;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        bytes = new byte[Math.max(capacity, 16)];
        length = 0;
    }

    public ByteArray(ByteArray copy) {
        bytes = Arrays.copyOf(copy.bytes, Math.max(copy.length, 16));
        length = copy.length;
    }

    public ByteArray(String text) {
        bytes = text.getBytes(StandardCharsets.UTF_8);
        length = bytes.length;
    }

    public void append(String text) {
        byte[] add = text.getBytes(StandardCharsets.UTF_8);
        append(add, 0, add.length);
    }

    private void append(byte[] source, int offset, int count) {
        ensureCapacity(length + count);
        System.arraycopy(source, offset, bytes, length, count);
        length += count;
    }

    /** Appends the first n bytes of source (none when n is negative); returns this buffer. */
    public ByteArray append(ByteArray source, int n) {
        append(source.bytes, 0, Math.max(0, Math.min(n, source.length)));
        return this;
    }

    /** Replaces the content with a copy of source's. */
    public void copy(ByteArray source) {
        length = 0;
        append(source.bytes, 0, source.length);
    }

    public void reset() {
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Drops the first n bytes. */
    public void forward(int n) {
        n = Math.max(0, Math.min(n, length));
        System.arraycopy(bytes, n, bytes, 0, length - n);
        length -= n;
    }

    /** Byte position of the first occurrence of text, or -1. */
    public int iTelStrstr(String text) {
        return indexOf(text.getBytes(StandardCharsets.UTF_8), 0);
    }

    /**
     * Appends to out what follows key, up to the next '\r' or the end, at most max bytes. Nothing
     * is appended when key is absent.
     */
    public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        int start = indexOf(keyBytes, 0);
        if (start < 0)
            return;
        copyUptoSlashR(start + keyBytes.length, out, max);
    }

    /**
     * Appends to out the line that starts with key (key included), up to the next '\r' or the
     * end, at most max bytes. Returns whether key was found.
     */
    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        int start = indexOf(key.getBytes(StandardCharsets.UTF_8), 0);
        if (start < 0)
            return false;
        copyUptoSlashR(start, out, max);
        return true;
    }

    /** A copy of the content. */
    public byte[] getBytes() {
        return Arrays.copyOf(bytes, length);
    }

    @Override
    public String toString() {
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    private void copyUptoSlashR(int start, ByteArray out, int max) {
        int end = start;
        while (end < length && bytes[end] != '\r' && end - start < max) {
            end++;
        }
        out.append(bytes, start, end - start);
    }

    private int indexOf(byte[] target, int from) {
        outer:
        for (int i = from; i <= length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (bytes[i + j] != target[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private void ensureCapacity(int needed) {
        if (needed > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(needed, bytes.length * 2));
        }
    }
}
