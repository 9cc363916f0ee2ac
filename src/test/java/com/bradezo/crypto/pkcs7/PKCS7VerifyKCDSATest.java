/*
 * Checks PKCS#7 verification of signatures made by a KCDSA test user. Each test builds signed text
 * with Client.sign and then either reads back the signer certificate and signed parameters or
 * corrupts the DER and checks the error codes carried by CryptoException. The static TestPki is
 * built once in the @BeforeClass method, before any test reads it. Other tests run SignVerifier
 * over every status-check type and against a CA store missing the user's CA, check the
 * user-confirm format on several result classes, and check that SigOutputStream reports a
 * Signature that refuses update.
 */
package com.bradezo.crypto.pkcs7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.security.Signature;
import java.util.Properties;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.cms.SigOutputStream;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;
import com.bradezo.service.SignVerifierResult;
import com.bradezo.util.Base64;
import com.bradezo.vpcg.VpcgSignResult;

import stubs.Client;
import stubs.StandIns;
import stubs.TestPki;

public class PKCS7VerifyKCDSATest {

	static TestPki pki;

	@BeforeClass
	public static void testPki() throws Exception {
		// Kept static so that every test signs with the same keys and certificates.
		pki = StandIns.start().pki;
	}

	@Test
	public void kcdsaSignatureVerifies() throws Exception {
		String pkcs7 = Client.sign("account=110-123-456789&amount=10000", pki.kcdsaUser, null, null, true);
		PKCS7VerifyDefaultImpl verified = new PKCS7VerifyDefaultImpl(pkcs7);
		assertEquals(pki.kcdsaUser.cert, verified.getSignerCertificate());
		assertEquals("10000", verified.getSignedParameter("amount"));
		// detached, verified against the signed message-digest
		assertEquals(pki.kcdsaUser.cert, new PKCS7VerifyDefaultImpl(pkcs7, "UTF-8", true).getSignerCertificate());
	}

	@Test
	public void kcdsaSignerPassesCertificateValidation() throws Exception {
		String pkcs7 = Client.sign("account=110-123-456789&amount=10000", pki.kcdsaUser, null, null, true);
		SignVerifier signVerifier = new SignVerifier(BradezoConfig.getDefaultConfiguration());
		// Steps through every integer from the NONE constant to the OCSP constant inclusive, and
		// expects each status-check type to give the same signer and parameter.
		for (int type = SignVerifier.CERT_STATUS_CHECK_TYPE_NONE; type <= SignVerifier.CERT_STATUS_CHECK_TYPE_OCSP; type++) {
			SignVerifierResult result = signVerifier.verifyPKCS7(pkcs7, type);
			assertEquals(pki.kcdsaUser.cert, result.getSignerCertificate());
			assertEquals("10000", result.getSignedParameter("amount"));
		}
		// a CA store without the KCDSA user's CA
		Properties properties = new Properties();
		// Copies the defaults so that only the CA path differs from the configuration used above.
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		// Points the CA store at the directory holding the unknown CA's certificate, so no chain
		// from the KCDSA user can be built and a path-build error code is expected.
		properties.setProperty("cacertificates.path", pki.unknownCa.certFile.getParent());
		try {
			new SignVerifier(new BradezoConfig(properties)).verifyPKCS7(pkcs7, SignVerifier.CERT_STATUS_CHECK_TYPE_NONE);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(CryptoException.PATH_VALIDATION_CERT_PATH_BUILD_ERROR, e.getErrorCode());
		}
	}

	@Test
	public void changedContentFails() throws Exception {
		byte[] der = Base64.decode(Client.sign("account=110-123-456789&amount=10000", pki.kcdsaUser, null, null, true));
		// ISO-8859-1 maps each byte to one char, so the string index is also the byte offset;
		// "amount=" is 7 chars long, so +7 lands on the '1' of 10000 and turns it into 90000.
		der[new String(der, "ISO-8859-1").indexOf("amount=1") + 7] = '9';
		try {
			new PKCS7VerifyDefaultImpl(Base64.encode(der));
			fail();
		} catch (CryptoException e) {
			// Two codes are expected: -303 on the exception itself and -1204 on the result for the
			// first signer info.
			assertEquals(-303, e.getErrorCode());
			assertEquals(-1204, e.getSignerInfoResults().get(0).getErrorCode());
		}
	}

	@Test
	public void changedSignatureFails() throws Exception {
		// Re-encoding through ContentInfo gives DER, so the byte flipped below has a fixed
		// position whatever encoding Client.sign produced.
		byte[] der = ContentInfo.getInstance(Base64.decode(Client.sign("amount=10000", pki.kcdsaUser, null, null, true))).getEncoded("DER");
		// XOR with 1 flips only the lowest bit, for example 0x5A becomes 0x5B; the first signer
		// info is expected to report -303.
		der[der.length - 1] ^= 1; // the last byte of s in the signer's signature
		try {
			new PKCS7VerifyDefaultImpl(Base64.encode(der));
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getSignerInfoResults().get(0).getErrorCode());
		}
	}

	@Test
	public void signedDataWithoutUserConfirmFormatDoesNotMatchOne() throws Exception {
		// Two processors: one over form-encoded text and one over a JSON-style document. Neither
		// text carries a user-confirm format.
		PKCS7VerifyProcessor form = new PKCS7VerifyProcessorDefault(Client.sign("amount=10000", pki.kcdsaUser, null, null, true));
		PKCS7VerifyProcessor json = new PKCS7VerifyProcessorDefault(Client.sign("{\"data\":[{\"내용\":\"amount=10000\"}]}", pki.kcdsaUser, null, null, true));
		// One proxy answers every call with the String "SIMPLE". A call to any method whose return
		// type is not String would fail with ClassCastException.
		form.vpcgSignResult = json.vpcgSignResult = (VpcgSignResult) Proxy.newProxyInstance(VpcgSignResult.class.getClassLoader(),
				new Class<?>[] { VpcgSignResult.class }, (proxy, method, args) -> "SIMPLE"); // the results read only getSignType
		// Five results of different classes, all built over the two processors above.
		PKCS7VerifyResult[] results = { form.pkcs7VerifyResult, json.pkcs7VerifyResult, new PKCS7VerifyResultVpcgKakao(form, "UTF-8"),
				new PKCS7VerifyResultVpcgPass(form, "UTF-8"), new PKCS7VerifyResultVpcgNaver2(json, "UTF-8") };
		for (PKCS7VerifyResult result : results) {
			// The class name is the assertion message, so a failure names the result type that
			// accepted "a=1".
			assertFalse(result.getClass().getName(), result.verifyUserConfirmFormat("a=1"));
		}
	}

	@Test
	public void signatureStreamReportsAFailingUpdate() throws Exception {
		Constructor<SigOutputStream> constructor = SigOutputStream.class.getDeclaredConstructor(Signature.class);
		// The constructor is not public, so reflection has to open it.
		constructor.setAccessible(true);
		// a Signature not initialized refuses update
		OutputStream out = constructor.newInstance(Signature.getInstance("SHA256withRSA"));
		try {
			// write(int) is expected to surface the Signature's refusal as an IOException.
			out.write(1);
			fail();
		} catch (IOException e) {
		}
		try {
			// The array form of write must fail in the same way as the single-byte form.
			out.write(new byte[1], 0, 1);
			fail();
		} catch (IOException e) {
		}
	}
}
