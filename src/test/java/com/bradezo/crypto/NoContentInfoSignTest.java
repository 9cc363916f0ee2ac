/*
 * Tests NoContentInfoSign in both directions: signing from a certificate file and an encrypted key
 * file, or from a PKCS#12 blob, and verifying the base64 result.
 */
package com.bradezo.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.util.Base64;

import stubs.TestPki;

public class NoContentInfoSignTest {

	static TestPki pki;

	@BeforeClass
	public static void writePki() throws Exception {
		pki = TestPki.create(new File("target/standins"));
	}

	@Test
	public void signsWithKeyFileAndVerifies() throws Exception {
		String signed = NoContentInfoSign.sign(pki.user.certFile.getPath(), pki.user.keyFile.getPath(), TestPki.PASSWORD, "a=1".getBytes());
		assertTrue(NoContentInfoSign.verify(signed));
		byte[] der = Base64.decode(signed);
		// indexOf finds "a=1" inside the DER and + 2 reaches the '1'; writing '2' makes the
		// content "a=2", so verify returns false instead of throwing.
		der[new String(der, "ISO-8859-1").indexOf("a=1") + 2] = '2';
		assertFalse(NoContentInfoSign.verify(Base64.encode(der)));
	}

	@Test
	public void signsWithPKCS12AndVerifies() throws Exception {
		byte[] pkcs12 = PKCS12Util.createPKCS12("user", pki.user.key.getEncoded(), pki.user.cert, "p12pw".toCharArray());
		assertTrue(NoContentInfoSign.verify(NoContentInfoSign.signWithPKCS12(pkcs12, "p12pw", "a=1".getBytes())));
	}
}
