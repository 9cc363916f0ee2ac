package com.bradezo.crypto.hash;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * Checks Has160 against fixed digests: the empty input, "abc", and a 1000-byte input that spans
 * several blocks and ends with a partial one before padding.
 */
public class Has160Test {

	private static String has160(byte[] data) {
		Has160 md = new Has160();
		// Hands the whole array to one update call, so the digests also cover input split into
		// blocks inside a single call.
		md.update(data, 0, data.length);
		return Hex.toHexString(md.digest());
	}

	@Test
	public void standardVectors() {
		assertEquals("307964ef34151d37c8047adec7ab50f4ff89762d", has160(new byte[0]));
		assertEquals("975e810488cf2a3d49838478124afce4b1c78804", has160("abc".getBytes()));
	}

	@Test
	public void longInputMatchesRhash() {
		// 1000 bytes 00 01 .. ff 00 01 ..: `rhash --has160` gives this value
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		assertEquals("ea477105ed7c774d0c392c53027410e591874418", has160(data));
	}
}
