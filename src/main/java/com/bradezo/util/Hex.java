/*
 * Converts between bytes and lowercase hex. Decoding accepts either case and throws
 * IllegalArgumentException on odd length or a non-hex character.
 */
package com.bradezo.util;

/**
 * 16진수 문자열 변환.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The shift sign-extends negative bytes, and the mask keeps only the high nibble:
			// (byte) 0xAB is -85, -85 >> 4 is -6 (0x...FA), and & 0x0f gives 0xa.
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
		}
		return new String(out);
	}

	public static byte[] decode(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd length hex string");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("invalid hex string");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
