/*
 * Builds a seeded substitution over 94 printable ASCII characters and reverses it one character at
 * a time. make fills perCharSet, and change returns the originCharSet character at the same index,
 * so make must run first.
 */
package com.bradezo.e2e.softcamp;

import java.io.Serializable;

public class PermutationTable implements Serializable {
	private char[] originCharSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
			.toCharArray();

	private char[] perCharSet = new char[94];

	public char change(char org) {
		for (int i = 0; i < this.perCharSet.length; i++) {
			if (this.perCharSet[i] == org) {
				return this.originCharSet[i];
			}
		}
		throw new IllegalStateException(
				"[" + org + "] could NOT be a charactor for password");
	}

	public void make(long seed) {
		E2ERandom rand = new E2ERandom();
		rand.init(seed);

		int[] perSize = { 10, 26, 26, 32 };
		String perStr = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
		int pIndex = 0;
		for (int j = 0; j < perSize.length; j++) {
			int size = perSize[j];
			for (int i = 0; i < size; i++) {
				// r stays below the count left in the current group, and used characters are cut
				// from perStr, so digits, upper case, lower case and punctuation are each shuffled
				// only among themselves.
				int r = (int) (rand.next() % perSize[j]);
				this.perCharSet[(pIndex++)] = perStr.charAt(r);
				perSize[j] -= 1;
				perStr = perStr.substring(0, r) + perStr.substring(r + 1);
			}
		}
	}
}
