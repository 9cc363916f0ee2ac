/*
 * Encodes URL-safe Base64 without padding, and decodes leniently after removing every character
 * outside the URL-safe alphabet.
 */
package com.bradezo.util;

import java.nio.charset.StandardCharsets;

/**
 * URL-safe Base64 (패딩 없음). 디코딩은 알파벳 밖의 문자를 건너뛴다.
 */
public class Base64Url {

	public static String encode(byte[] data) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	public static byte[] decode(String data) {
		String encoded = data.replaceAll("[^A-Za-z0-9_-]", "");
		// A single leftover character cannot encode a byte, so it is dropped. For example, 5
		// characters are cut to 4.
		return java.util.Base64.getUrlDecoder().decode(encoded.substring(0, encoded.length() - (encoded.length() % 4 == 1 ? 1 : 0)));
	}

	public static byte[] decode(byte[] data) {
		return decode(new String(data, StandardCharsets.US_ASCII));
	}
}
