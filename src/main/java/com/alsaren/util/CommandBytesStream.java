/*
 * Serialises the numbers used in command frames and joins byte arrays; toBytes and bytesToLong are
 * exact inverses for the same length.
 */
package com.alsaren.util;

/**
 * Integers to and from frame bytes, all little-endian, and byte array joining.
 */
public class CommandBytesStream {

    public static byte[] longToBytes(long value) {
        return toBytes(value, 8);
    }

    public static byte[] intToBytes(int value) {
        return toBytes(value, 4);
    }

    public static byte[] shortToBytes(short value) {
        return toBytes(value, 2);
    }

    /**
     * Writes the low length bytes, lowest first: intToBytes(0x01020304) gives 04 03 02 01. A short
     * is widened with its sign, but only its two low bytes are written, so the sign extension
     * never shows.
     */
    private static byte[] toBytes(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    public static long bytesToLong(byte[] bytes, int offset, int length) {
        long value = 0;
        // Reads from the last byte back, so the first byte ends up lowest, mirroring toBytes. The
        // & 0xff keeps each byte's sign from spreading into the higher bits.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    public static int bytesToInt(byte[] bytes, int offset, int length) {
        // The cast keeps the low 32 bits, so the four bytes FF FF FF FF give -1.
        return (int) bytesToLong(bytes, offset, length);
    }

    public static short bytesToShort(byte[] bytes, int offset, int length) {
        return (short) bytesToLong(bytes, offset, length);
    }

    /**
     * A null part counts as empty.
     */
    public static byte[] combByte(byte[] first, byte[] second) {
        return combByteWithLength(first, second, second == null ? 0 : second.length);
    }

    /**
     * first, then the first length bytes of second.
     */
    public static byte[] combByteWithLength(byte[] first, byte[] second, int length) {
        int firstLength = first == null ? 0 : first.length;
        byte[] result = new byte[firstLength + length];
        // Each copy is skipped when its length is 0, so a null first, or a null second with length
        // 0, never reaches arraycopy.
        if (firstLength > 0) {
            System.arraycopy(first, 0, result, 0, firstLength);
        }
        if (length > 0) {
            System.arraycopy(second, 0, result, firstLength, length);
        }
        return result;
    }
}
