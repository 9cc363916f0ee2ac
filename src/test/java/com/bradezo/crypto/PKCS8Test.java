/*
 * Tests PKCS8 key encryption: a PBES2 round trip with 1024 iterations must give back the same
 * PrivateKeyInfo, and decrypting TestPki's user key file with a wrong password must raise the
 * password error code rather than another failure.
 */
package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.Test;

import stubs.TestPki;

public class PKCS8Test {

	@Test
	public void pbes2WithSeedAndWrongPassword() throws Exception {
		TestPki pki = TestPki.create(new File("target/standins"));
		PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(pki.user.key.getEncoded());
		byte[] pbes2 = PKCS8.encrypt(keyInfo, "pw".toCharArray(), PKCSObjectIdentifiers.id_PBES2, 1024);
		assertEquals(keyInfo, PKCS8.decrypt(pbes2, "pw".toCharArray()));
		try {
			PKCS8.decrypt(Files.readAllBytes(pki.user.keyFile.toPath()), "wrong".toCharArray());
			fail();
		} catch (CryptoException e) {
			assertEquals(CryptoException.PKCS8_PASSWORD_ERROR, e.getErrorCode());
		}
	}
}
