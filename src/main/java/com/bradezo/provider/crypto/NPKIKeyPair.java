/*
 * Pairs a private key with its certificate as a one-element KeyStore.PrivateKeyEntry.
 */
package com.bradezo.provider.crypto;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * 인증서와 개인키 한 쌍.
 */
public class NPKIKeyPair {

	private KeyStore.PrivateKeyEntry privateKeyInfo;

	public NPKIKeyPair(PrivateKey privateKey, X509Certificate certificate) {
		// PrivateKeyEntry throws IllegalArgumentException when the key's algorithm differs from
		// that of the certificate's public key.
		privateKeyInfo = new KeyStore.PrivateKeyEntry(privateKey, new Certificate[] { certificate });
	}

	public X509Certificate getCertificate() {
		// Returns the first and only chain entry, which is the certificate passed to the
		// constructor.
		return (X509Certificate) privateKeyInfo.getCertificate();
	}

	public KeyStore.PrivateKeyEntry getPrivateKeyInfo() {
		return privateKeyInfo;
	}
}
