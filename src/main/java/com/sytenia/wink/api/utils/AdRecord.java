/*
 * Holds one Bluetooth LE advertising record: its length, its type byte and its payload. The
 * constants name the standard type codes for local names, 128-bit service UUIDs and manufacturer
 * data.
 */
package com.sytenia.wink.api.utils;

public class AdRecord {

    public static final int TYPE_LOCAL_NAME_COMPLETE = 0x09;
    public static final int TYPE_LOCAL_NAME_SHORT = 0x08;
    public static final int TYPE_UUID128 = 0x07;
    public static final int TYPE_MANUFACTURER_DATA = 0xff;

    private final int mLength;
    private final int mType;
    private final byte[] mData;


    public AdRecord(int length, int type, byte[] data) {
        mLength = length;
        mType = type;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }


    /**
     * Advertised UUIDs are little-endian, so the bytes are reversed before grouping the hex as
     * 8-4-4-4-12. The payload needs at least 16 bytes, or substring throws.
     */
    public String get128ServiceUuidString() {
        ByteUtils byteUtils = new ByteUtils();
        byte[] data = byteUtils.reverseArray(mData);
        String uuidString = byteUtils.byteArrayToHexString(data);

        return uuidString.substring(0, 8) + "-" + uuidString.substring(8, 12) + "-" + uuidString.substring(12, 16) + "-" +
                uuidString.substring(16, 20) + "-" + uuidString.substring(20, 32);

    }
}
