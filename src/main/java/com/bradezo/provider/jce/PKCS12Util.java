/*
 * Loads PKCS#12 data with the given password and returns one NPKIKeyPair per key entry, in the
 * order the aliases are enumerated.
 */
package com.bradezo.provider.jce;

import com.bradezo.provider.crypto.NPKIKeyPair;
import com.bradezo.provider.jce.provider.JDKPKCS12KeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * PKCS#12 데이터에서 인증서와 개인키 쌍을 읽는다.
 */
public class PKCS12Util {

	public static List<NPKIKeyPair> load(InputStream in, String password) throws IOException, GeneralSecurityException {
		JDKPKCS12KeyStore keystore = new JDKPKCS12KeyStore.BCPKCS12KeyStore3DES();
		// A null password throws NullPointerException here, before anything is read.
		keystore.engineLoad(in, password.toCharArray());

		List<NPKIKeyPair> keyPairs = new ArrayList<NPKIKeyPair>();
		for (Enumeration<?> aliases = keystore.engineAliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			// Entries holding only a certificate are skipped, so data without key entries gives an
			// empty list.
			if (keystore.engineIsKeyEntry(alias)) {
				keyPairs.add(new NPKIKeyPair((PrivateKey) keystore.engineGetKey(alias, null), (X509Certificate) keystore.engineGetCertificate(alias)));
			}
		}
		return keyPairs;
	}
}
