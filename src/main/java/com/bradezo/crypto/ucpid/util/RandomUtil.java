/*
 * Produces strings of decimal digits from one shared SecureRandom.
 */
package com.bradezo.crypto.ucpid.util;

import java.security.SecureRandom;

/**
 * Random Util.
 */
public class RandomUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * n자리 숫자 문자열 (cpRequestNumber)
	 */
	public static final String randomNumeric(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			// Each char is '0' plus a value from 0 to 9, so n of 3 may give 047, keeping leading
			// zeros; n of 0 gives an empty string.
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}
}
