/*
 * Encrypts and decrypts whole byte arrays with AES in CBC mode with PKCS#5 padding, building a
 * fresh Cipher for each call so no state is shared between calls.
 */
package com.bradezo.provider.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding.
 */
public class AESCBC {

	public static byte[] encrypt(byte[] key, byte[] iv, byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// The output is the input length rounded up to the next multiple of 16, plus a whole extra
		// block when the input is already aligned: 20 bytes give 32, and 16 bytes also give 32.
		return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
	}

	public static byte[] decrypt(byte[] key, byte[] iv, byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (GeneralSecurityException e) {
			// A missing transformation is turned into an unchecked exception, so callers only
			// handle the key, IV and data exceptions.
			throw new IllegalStateException(e);
		}
		// The IV must be 16 bytes and the key a valid AES length; otherwise init throws.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
