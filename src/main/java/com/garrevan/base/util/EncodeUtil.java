package com.garrevan.base.util;

/**
 * Bytes as text: lowercase hex, two characters a byte.
 */
public class EncodeUtil {

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
