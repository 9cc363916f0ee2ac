/*
 * Extends the BouncyCastle PKCS#12 key store with three conveniences: adding a key given as
 * unencrypted PKCS#8 DER bytes, storing with an explicit DER-encoding flag, and reading a key back
 * as a PrivateKeyInfo. Each one converts its input and delegates to an inherited engine method.
 * The nested class is the store you can create, and it uses the same triple-DES PBE algorithm for
 * keys and certificates.
 */
package com.bradezo.provider.jce.provider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.PKCS12StoreParameter;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.jcajce.util.BCJcaJceHelper;
import org.bouncycastle.jcajce.util.JcaJceHelper;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

/**
 * BouncyCastle 의 PKCS#12 키 저장소에 PKCS#8 키 입력, DER 저장, PrivateKeyInfo 추출을 더한다.
 */
public class JDKPKCS12KeyStore extends PKCS12KeyStoreSpi {

	public JDKPKCS12KeyStore(JcaJceHelper helper, ASN1ObjectIdentifier keyAlgorithm, ASN1ObjectIdentifier certAlgorithm) {
		super(helper, keyAlgorithm, certAlgorithm);
	}

	/**
	 * @param key 암호화되지 않은 PKCS#8 PrivateKeyInfo (DER)
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		try {
			// The bytes are parsed as PrivateKeyInfo and converted to a PrivateKey, which is
			// stored with a null entry password. An IOException from that conversion is rethrown
			// as a KeyStoreException.
			engineSetKeyEntry(alias, BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(key)), null, chain);
		} catch (IOException e) {
			throw new KeyStoreException(e);
		}
	}

	public void engineStore(OutputStream stream, char[] password, boolean useDEREncoding) throws IOException {
		try {
			// A GeneralSecurityException from the parameter-based store is wrapped in an
			// IOException, so callers handle only one exception type.
			engineStore(new PKCS12StoreParameter(stream, password, useDEREncoding));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public PrivateKeyInfo getPrivateKeyInfo(String alias) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// This reads the key with a null password and re-parses its encoding.
		return PrivateKeyInfo.getInstance(engineGetKey(alias, null).getEncoded());
	}

	public static class BCPKCS12KeyStore3DES extends JDKPKCS12KeyStore {
		public BCPKCS12KeyStore3DES() {
			super(new BCJcaJceHelper(), pbeWithSHAAnd3_KeyTripleDES_CBC, pbeWithSHAAnd3_KeyTripleDES_CBC);
		}
	}
}
