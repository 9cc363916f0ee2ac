/*
 * Derives an eight-hex-digit string from a customer code. It picks an IDs entry by the code modulo
 * 16 and repeats its four decoded bytes to fill 16 bytes. It then applies MD5 customCode times and
 * hex-encodes the first four bytes.
 */
package com.bradezo.e2e.softcamp;

import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.util.encoders.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

public class SBox {
	public static final String[] IDs = { "00000000", "00000000", "00000000",
			"00000000", "00000000", "00000000", "00000000", "00000000",
			"00000000", "00000000", "00000000", "00000000", "00000000",
			"00000000", "00000000", "00000000" };

	static {
		// Registers the provider once, when the class is first loaded.
		Security.addProvider(new BradezoProvider());
	}

	public static String makeMaseterSecret(int customCode)
			throws NoSuchAlgorithmException {
		// customCode must be non-negative, because a negative remainder is not a valid index.
		int remainder = customCode % IDs.length;

		byte[] id = Hex.decode(IDs[remainder]);
		byte[] iv = new byte[16];

		System.arraycopy(id, 0, iv, 0, 4);
		System.arraycopy(id, 0, iv, 4, 4);
		System.arraycopy(id, 0, iv, 8, 4);
		System.arraycopy(id, 0, iv, 12, 4);

		MessageDigest md = MessageDigest.getInstance("MD5");

		// Each MD5 digest is 16 bytes, so iv keeps its length; a code of 0 skips hashing.
		for (int i = 0; i < customCode; i++) {
			iv = md.digest(iv);
		}
		String masterSecret = new String(Hex.encode(iv, 0, 4));

		return masterSecret;
	}

	public static void main(String[] args) throws NoSuchAlgorithmException {
		String ret = makeMaseterSecret(10);

		String exp = "00000000";

		if (ret.equalsIgnoreCase(exp))
			System.out.println("Yeh!");
		else
			System.out.println("Wrong! : " + ret);
	}
}
