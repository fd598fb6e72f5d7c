/*
 * Turns a byte array into lowercase hex, two characters per byte.
 */
package com.ixritec.machtalk.util;

/**
 * Lowercase hex encoding of bytes.
 */
public class ByteEncoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that the shift copies in, so byte 0xA5 gives index 10
            // ('a') here and 5 below, forming "a5".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }
}
