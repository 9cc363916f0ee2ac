/*
 * Static entry points for encrypting and decrypting PKCS#8 private key info, all delegating to one
 * shared PKCS8Processor.
 */
package com.bradezo.crypto;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PKCS8 {

	private static final PKCS8Processor PKCS8_PROCESSOR = new PKCS8Processor();

	public static byte[] encrypt(PrivateKeyInfo privateKeyInfo, char password[]) throws CryptoException {
		// The two-argument form always uses encryptWithSeedCBC with an iteration count of 2048.
		return PKCS8_PROCESSOR.encryptWithSeedCBC(privateKeyInfo, password, 2048);
	}

	public static byte[] encrypt(PrivateKeyInfo privateKeyInfo, char password[], Object algOID, int iterationCount)
	throws CryptoException{
		return PKCS8_PROCESSOR.encrypt(privateKeyInfo, password, algOID, iterationCount);
	}

	public static PrivateKeyInfo decrypt(byte bytes[], char password[]) throws CryptoException{
		// Wraps the bytes in a stream so that both decrypt forms share one path.
		return decrypt(new ByteArrayInputStream(bytes), password);
	}

	public static PrivateKeyInfo decrypt(InputStream in, char password[]) throws CryptoException{
		return PKCS8_PROCESSOR.decrypt(in, password);
	}

}
