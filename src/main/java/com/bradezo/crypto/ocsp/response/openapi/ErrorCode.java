/*
 * Named integer error-code constants; interface fields are implicitly public static final.
 */
package com.bradezo.crypto.ocsp.response.openapi;

public interface ErrorCode {
	int ACCESS_TOKEN_DENIED    = 900101;
	int ACCESS_TOKEN_EXPIRATION = 900102;
}
