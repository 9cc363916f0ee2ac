/*
 * Declares producers of PKCS#7 enveloped data for one recipient certificate or an array of them,
 * selected by algorithm name.
 */
package com.bradezo.crypto;

import java.security.cert.X509Certificate;

public interface PKCS7EnvelopedDataKtriGenerator {
	PKCS7EnvelopedDataResult genPKCS7EnvlopedDataKtri(byte[] data, String algName,
			X509Certificate cert) throws CryptoException;

	PKCS7EnvelopedDataResult genPKCS7EnvlopedDataKtri(byte[] data, String algName,
			X509Certificate[] certs) throws CryptoException;
}
