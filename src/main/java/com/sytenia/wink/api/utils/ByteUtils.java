/*
 * Converts between byte arrays, hex text and big-endian integers; it has no instance state, so one
 * instance can be shared.
 */
package com.sytenia.wink.api.utils;

public class ByteUtils {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public ByteUtils() {
    }

    public String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a signed byte into the range 0–255, so -1 becomes 255 and prints as FF
            // instead of indexing out of range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public long getLongFrom4ByteArray(byte[] bytes) {
        // Reads big-endian from the first four bytes. The long cast on the top byte keeps values
        // from 0x80000000 upward positive, so {0x80,0,0,1} gives 2147483649.
        return (long) (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public int getIntFromTwoByteArray(byte[] bytes) {
        if (bytes.length != 2) {
            throw new IllegalArgumentException("byte array length is incorrect");
        }
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    public byte[] reverseArray(byte[] array) {
        byte[] reversedArray = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            reversedArray[i] = array[(array.length - 1) - i];
        }
        return reversedArray;
    }

    public byte[] getFourByteArrayFromLong(long value) {
        // Keeps only the low 32 bits, most significant byte first; getLongFrom4ByteArray reads
        // them back.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public byte[] getTwoByteArrayFromInt(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public int getUnsignedIntFromByte(byte b) {
        return b & 0xFF;
    }


}
