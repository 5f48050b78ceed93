package com.tallevo.util;

import java.nio.ByteBuffer;

/**
 * Byte and hex helpers for lock packets.
 */
public final class Data {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Data() {
    }

    /** The bytes of the buffer from position 0 up to its position (or its limit when the position is 0). */
    public static byte[] extractBytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        int length = copy.position() > 0 ? copy.position() : copy.limit();
        byte[] bytes = new byte[length];
        copy.position(0);
        copy.get(bytes, 0, length);
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX[value >>> 4];
            chars[i * 2 + 1] = HEX[value & 0x0F];
        }
        return new String(chars);
    }

    /** Hex text to bytes; null or empty text gives an empty array. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String clean = hex.replace(" ", "");
        if (clean.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex text must have an even length: " + hex);
        }
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
