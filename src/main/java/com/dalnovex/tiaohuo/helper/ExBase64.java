/*
 * Encodes bytes as Base64 text, turning each group of three input bytes into four characters; null
 * input gives null.
 */
package com.dalnovex.tiaohuo.helper;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding, no line breaks).
 */
public class ExBase64 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encodeBytes(byte[] source) {
		if (source == null) {
			return null;
		}
		// The capacity is exact: four characters for every started group of three bytes, e.g. 4
		// bytes give (4+2)/3*4 = 8.
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int b0 = source[i] & 0xff;
			// Missing trailing bytes count as zero, and the characters they would fill become '='
			// below, so 4 bytes end in "==".
			int b1 = i + 1 < source.length ? source[i + 1] & 0xff : 0;
			int b2 = i + 2 < source.length ? source[i + 2] & 0xff : 0;
			int n = (b0 << 16) | (b1 << 8) | b2;
			sb.append(ALPHABET[(n >> 18) & 0x3f]);
			sb.append(ALPHABET[(n >> 12) & 0x3f]);
			sb.append(i + 1 < source.length ? ALPHABET[(n >> 6) & 0x3f] : '=');
			sb.append(i + 2 < source.length ? ALPHABET[n & 0x3f] : '=');
		}
		return sb.toString();
	}
}
