/*
 * Wraps java.util.Base64: encoding gives one unbroken line, and decoding first strips all
 * whitespace, so line-wrapped input is accepted.
 */
package com.bradezo.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 인코딩 (한 줄, 줄바꿈 없음). 디코딩은 공백을 무시한다.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
	}

	public static byte[] decode(byte[] data) {
		return decode(new String(data, StandardCharsets.US_ASCII));
	}

	public static String convertBase64UrlToBase64(String base64Url) {
		String base64 = base64Url.replace('-', '+').replace('_', '/');
		// This pads to a multiple of 4 with '=', e.g. "YWI" (3 chars) becomes "YWI=".
		while (base64.length() % 4 != 0) {
			base64 += "=";
		}
		return base64;
	}
}
