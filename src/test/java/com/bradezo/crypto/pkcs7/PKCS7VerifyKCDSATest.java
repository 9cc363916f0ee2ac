package com.bradezo.crypto.pkcs7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;
import com.bradezo.service.SignVerifier;
import com.bradezo.service.SignVerifierResult;
import com.bradezo.util.Base64;

import stubs.Client;
import stubs.TestPki;

public class PKCS7VerifyKCDSATest {

	static TestPki pki;

	@BeforeClass
	public static void testPki() throws Exception {
		pki = TestPki.create(new File("target/standins"));
	}

	@Test
	public void kcdsaSignatureVerifies() throws Exception {
		String pkcs7 = Client.sign("account=110-123-456789&amount=10000", pki.kcdsaUser, null, null, true);
		PKCS7VerifyDefaultImpl verified = new PKCS7VerifyDefaultImpl(pkcs7);
		assertEquals(pki.kcdsaUser.cert, verified.getSignerCertificate());
		assertEquals("10000", verified.getSignedParameter("amount"));
		// detached, verified against the signed message-digest
		assertEquals(pki.kcdsaUser.cert, new PKCS7VerifyDefaultImpl(pkcs7, "UTF-8", true).getSignerCertificate());
		SignVerifierResult result = new SignVerifier(BradezoConfig.getDefaultConfiguration()).verifyPKCS7WithoutCertValidation(pkcs7);
		assertEquals("10000", result.getSignedParameter("amount"));
	}

	@Test
	public void changedContentFails() throws Exception {
		byte[] der = Base64.decode(Client.sign("account=110-123-456789&amount=10000", pki.kcdsaUser, null, null, true));
		der[new String(der, "ISO-8859-1").indexOf("amount=1") + 7] = '9';
		try {
			new PKCS7VerifyDefaultImpl(Base64.encode(der));
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getErrorCode());
			assertEquals(-1204, e.getSignerInfoResults().get(0).getErrorCode());
		}
	}

	@Test
	public void changedSignatureFails() throws Exception {
		byte[] der = ContentInfo.getInstance(Base64.decode(Client.sign("amount=10000", pki.kcdsaUser, null, null, true))).getEncoded("DER");
		der[der.length - 1] ^= 1; // the last byte of s in the signer's signature
		try {
			new PKCS7VerifyDefaultImpl(Base64.encode(der));
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getSignerInfoResults().get(0).getErrorCode());
		}
	}
}
