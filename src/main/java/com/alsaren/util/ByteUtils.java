package com.alsaren.util;

import java.util.Arrays;

/**
 * Byte search helpers; an instance is a growable receive buffer whose getBuffer() holds exactly
 * its bytes.
 */
public class ByteUtils {

    private byte[] buffer = new byte[0];

    public static int searchByte(byte[] data, byte value) {
        return searchByte(data, value, 0);
    }

    /**
     * The index of the first value at or after from, or -1 where it is absent.
     */
    public static int searchByte(byte[] data, byte value, int from) {
        for (int i = Math.max(from, 0); i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int getByteDataLengthOrZero(byte[] data) {
        return data == null ? 0 : data.length;
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    public void append(byte[] bytes, int length) {
        buffer = CommandBytesStream.combByteWithLength(buffer, bytes, length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        return buffer.length;
    }

    public void clear() {
        buffer = new byte[0];
    }

    public void erase(int from, int count) {
        byte[] rest = new byte[buffer.length - count];
        System.arraycopy(buffer, 0, rest, 0, from);
        System.arraycopy(buffer, from + count, rest, from, buffer.length - from - count);
        buffer = rest;
    }
}
