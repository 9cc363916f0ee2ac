package com.bradezo.util;

import java.nio.charset.StandardCharsets;

/**
 * URL-safe Base64 (패딩 없음).
 */
public class Base64Url {

	public static String encode(byte[] data) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getUrlDecoder().decode(data.trim());
	}

	public static byte[] decode(byte[] data) {
		return decode(new String(data, StandardCharsets.US_ASCII));
	}
}
