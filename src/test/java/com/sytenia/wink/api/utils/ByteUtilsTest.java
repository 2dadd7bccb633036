/*
 * Checks ByteUtils conversions between big-endian byte arrays, numbers and hex text.
 */
package com.sytenia.wink.api.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    private final ByteUtils mByteUtils = new ByteUtils();

    @Test
    public void numbersAreBigEndianAndKeepTheirLowBytes() {
        // Only the first four bytes count, so 0,0,1,2 gives 1*256+2 = 258. A top byte of 0x80
        // still gives a positive long.
        assertEquals(258, mByteUtils.getLongFrom4ByteArray(new byte[]{0, 0, 1, 2, 9}));
        assertEquals(0x80000102L, mByteUtils.getLongFrom4ByteArray(new byte[]{(byte) 0x80, 0, 1, 2}));
        assertEquals(0xFFFE, mByteUtils.getIntFromTwoByteArray(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        // Converting back keeps only the low bytes: 0xAB12345678 loses 0xAB, and 0x123456 loses
        // 0x12.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, mByteUtils.getFourByteArrayFromLong(0xAB12345678L));
        assertArrayEquals(new byte[]{0x34, 0x56}, mByteUtils.getTwoByteArrayFromInt(0x123456));
        assertEquals(255, mByteUtils.getUnsignedIntFromByte((byte) 0xFF));
        assertEquals("0AFF", mByteUtils.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{3, 2, 1}, mByteUtils.reverseArray(new byte[]{1, 2, 3}));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTwoByteNumberNeedsTwoBytes() {
        // The four-byte reader ignores extra bytes, but the two-byte reader rejects three.
        mByteUtils.getIntFromTwoByteArray(new byte[]{1, 2, 3});
    }
}
