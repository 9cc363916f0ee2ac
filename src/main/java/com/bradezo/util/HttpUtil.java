/*
 * Shared HTTP constants (methods, header names, form content type, UTF-8 charset), plus a one-line
 * argument precondition check.
 */
package com.bradezo.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * OCSP OpenAPI HTTP 상수.
 */
public class HttpUtil {

	public static final String PROTOCOL_HTTP = "http";
	public static final String HTTP_REQUEST_METHOD_GET = "GET";
	public static final String HTTP_REQUEST_METHOD_POST = "POST";
	public static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_VALUE_CONTENT_TYPE_URLFORM = "application/x-www-form-urlencoded";
	public static final String HEADER_NAME_AUTHORIZATION = "Authorization";
	public static final String HEADER_NAME_ACCEPT = "Accept";
	public static final Charset DEF_CONTENT_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Throws IllegalArgumentException with the given message when the condition is false, and
	 * otherwise does nothing.
	 */
	public static void argCheck(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
