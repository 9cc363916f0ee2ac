package com.bradezo.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import stubs.TestPki;

/**
 * Round-trips a PKCS#12 blob: the user key and certificate are stored under alias "user" with one
 * password, then the certificate is read back and the returned encrypted PKCS#8 key is decrypted
 * with the same password to the original encoding.
 */
public class PKCS12UtilTest {

	@Test
	public void givesBackCertificateAndKey() throws Exception {
		TestPki pki = TestPki.create(new File("target/standins"));
		char[] password = "p12pw".toCharArray();
		byte[] pkcs12 = PKCS12Util.createPKCS12("user", pki.user.key.getEncoded(), pki.user.cert, password);
		assertEquals(pki.user.cert, PKCS12Util.getCertificate(pkcs12, "user", password));
		assertArrayEquals(pki.user.key.getEncoded(), PKCS8.decrypt(PKCS12Util.getPKCS8Key(pkcs12, "user", password), password).getEncoded());
	}
}
