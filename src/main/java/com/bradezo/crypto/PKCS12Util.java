/*
 * Builds and reads PKCS#12 data in memory through the provider's 3DES key store class.
 * createPKCS12 stores one key entry with a single-certificate chain under an alias and returns the
 * serialized bytes. getCertificate and getPKCS8Key load such bytes with the password and look up
 * the alias. A fresh key store is created on every call, so the methods share no state beyond the
 * provider, which the static block registers once at class load.
 */
package com.bradezo.crypto;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.bradezo.provider.jce.provider.JDKPKCS12KeyStore;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;

public class PKCS12Util {
	static final BradezoProvider BRADEZO_PROVIDER = new BradezoProvider();
	static{
		Security.addProvider(BRADEZO_PROVIDER);
	}
	
	public static byte [] createPKCS12(String alias, byte [] key, X509Certificate cert, char[] password) throws Exception{
        
    	JDKPKCS12KeyStore keystore = new JDKPKCS12KeyStore.BCPKCS12KeyStore3DES();
    	
        // The chain holds only the given certificate, with no issuer certificates.
        keystore.engineSetKeyEntry(alias, key, new X509Certificate[] { cert });
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        keystore.engineStore(os, password , false);
        byte [] result = os.toByteArray();
        
        return result;
	}
	
	public static X509Certificate getCertificate(byte[] pkcs12, String alias, char[] password) throws Exception{
		JDKPKCS12KeyStore keystore = new JDKPKCS12KeyStore.BCPKCS12KeyStore3DES();
		ByteArrayInputStream is = new ByteArrayInputStream(pkcs12);
		
		// The same password both opens the PKCS#12 data and, in getPKCS8Key, encrypts the exported
		// key.
		keystore.engineLoad(is, password);
		X509Certificate cert = (X509Certificate)keystore.engineGetCertificate(alias);
		
		return cert;
	}
	
	public static byte[] getPKCS8Key(byte[] pkcs12, String alias, char[] password) throws Exception{
		JDKPKCS12KeyStore keystore = new JDKPKCS12KeyStore.BCPKCS12KeyStore3DES();
		ByteArrayInputStream is = new ByteArrayInputStream(pkcs12);
		
		keystore.engineLoad(is, password);
		PrivateKeyInfo privateKeyInfo = keystore.getPrivateKeyInfo(alias);
		// The private key is re-encrypted as PKCS#8 under the PKCS#12 password, not returned in
		// clear form.
		byte[] encoded = PKCS8.encrypt(privateKeyInfo, password);
		
		return encoded;
		
	}
}
