/*
 * Tests SignVerifier on one signature made in the @BeforeClass method. The signed text holds two
 * fields, a user-confirm form and the nonce "n0nce-1", and carries VID values. Each test reuses
 * the static pkcs7: plain verification, verification with a nonce, with a user-confirm format and
 * with a VID, each with its expected error code and message. Other tests cover text that starts
 * with an excluded key, DetachedSignVerifier, and signatures over files, including an EC signer
 * certified by the RSA test CA.
 */
package com.bradezo.service;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.util.Base64;

import stubs.Client;
import stubs.TestPki;

public class SignVerifierTest {

	static TestPki pki;
	static SignVerifier signVerifier;
	static String confirmText;
	static String pkcs7;

	@BeforeClass
	public static void sign() throws Exception {
		pki = TestPki.create(new File("target/standins"));
		signVerifier = new SignVerifier(BradezoConfig.getDefaultConfiguration());
		// LinkedHashMap keeps insertion order, so the signed text reads account first and then
		// amount, as the raw-data assertion expects.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("account", "110-123-456789");
		fields.put("amount", "10000");
		Map<String, String> confirm = new LinkedHashMap<String, String>();
		confirm.put("받는분", "홍길동");
		// The form text of the confirm map; the tests use it as the expected user-confirm format.
		confirmText = Client.form(confirm);
		// One signature carries the fields, the confirm form and the nonce "n0nce-1", together
		// with the VID values.
		pkcs7 = Client.sign(Client.signedText(fields, confirm, "n0nce-1"), pki.user, TestPki.VID_IDN, TestPki.VID_RANDOM, true);
	}

	@Test
	public void goodSignaturePassesWithItsFields() throws Exception {
		SignVerifierResult result = signVerifier.verifyPKCS7(pkcs7, SignVerifier.CERT_STATUS_CHECK_TYPE_NONE);
		assertEquals(pki.user.cert, result.getSignerCertificate());
		assertEquals("10000", result.getSignedParameter("amount"));
		// The raw data holds only the two fields; neither the confirm form nor the nonce appears
		// in it.
		assertEquals("account=110-123-456789&amount=10000", result.getOriginSignedRawData());
		assertEquals(TestPki.VID_RANDOM_BASE64, result.getVidRandom());
	}

	@Test
	public void originDataOfTextStartingWithAnExcludedKey() throws Exception {
		String signed = Client.sign("__DELFINO_NONCE=n0nce-1", pki.user, null, null, true);
		// A text made only of the __DELFINO_NONCE pair leaves nothing, so the raw data is the
		// empty string.
		assertEquals("", signVerifier.verifyPKCS7(signed, SignVerifier.CERT_STATUS_CHECK_TYPE_NONE).getOriginSignedRawData());
	}

	@Test
	public void nonceMustBeTheSessionsAndTheErrorHasItsMessage() throws Exception {
		// The signed nonce matches, so the signer comes back; the final 0 is the status-check
		// type.
		assertEquals(pki.user.cert, signVerifier.verifyPKCS7WithNonce(pkcs7, "n0nce-1", 0).getSignerCertificate());
		try {
			signVerifier.verifyPKCS7WithNonce(pkcs7, "n0nce-2", 0);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(-1901, e.getErrorCode());
			// The user message comes from the configuration for code -1901.
			assertEquals("재전송된 요청입니다. (nonce 불일치)", e.getErrorUserMessage());
		}
	}

	@Test
	public void userConfirmFormatMustBeTheExpectedOne() throws Exception {
		// The format returned equals the one that was signed.
		assertEquals(confirmText, signVerifier.verifyPKCS7WithUserConfirm(pkcs7, confirmText, 0).getUserConfirmFormat());
		try {
			// Same key with a different value, so the format check fails with -1802.
			signVerifier.verifyPKCS7WithUserConfirm(pkcs7, Client.form(Collections.singletonMap("받는분", "김철수")), 0);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(-1802, e.getErrorCode());
		}
	}

	@Test
	public void vidOfTheIdentityNumber() throws Exception {
		// random empty: taken from the signer info
		SignVerifierResult result = signVerifier.verifyPKCS7WithVID(pkcs7, "", TestPki.VID_IDN, 0);
		assertTrue(result.verifyVid(TestPki.VID_IDN, null));
		// A different identity number must not match the VID.
		assertFalse(result.verifyVid("8001011234568", null));
		assertEquals(pki.user.cert, signVerifier.verifyPKCS7WithVIDAndNonce(pkcs7, "", TestPki.VID_IDN, "n0nce-1", 0).getSignerCertificate());
		try {
			// A Base64 random paired with the wrong identity number fails with -1701.
			signVerifier.verifyPKCS7WithVID(pkcs7, TestPki.VID_RANDOM_BASE64, "8001011234568", 0);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(-1701, e.getErrorCode());
		}
	}

	@Test
	public void detachedSignature() throws Exception {
		String text = "account=110-123-456789&amount=10000";
		DetachedSignVerifier detached = new DetachedSignVerifier(BradezoConfig.getDefaultConfiguration());
		// A signature made with false passes DetachedSignVerifier with the user's certificate.
		assertEquals(pki.user.cert, detached.verifyPKCS7(Client.sign(text, pki.user, null, null, false)).getSignerCertificate());
		try {
			// This signer's certificate has a policy outside the configuration, and -301 is
			// expected.
			detached.verifyPKCS7(Client.sign(text, pki.policyOutside, null, null, false));
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(-301, e.getErrorCode());
		}
	}

	@Test
	public void signatureOfFile() throws Exception {
		File file = File.createTempFile("signed", ".txt");
		// Removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), "court document".getBytes("UTF-8"));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(pki.user.key);
		signature.update("court document".getBytes("UTF-8"));
		// A raw SHA256withRSA signature over the file's exact bytes, Base64-encoded, without any
		// PKCS#7 wrapper.
		String sig = Base64.encode(signature.sign());
		String cert = Base64.encode(pki.user.cert.getEncoded());
		assertEquals(pki.user.cert, signVerifier.verifySignatureOfFile(sig, file.getPath(), cert, true).getSignerCertificate());
		// Adding a single "s" changes the file bytes, so the same signature must now fail with
		// -303.
		Files.write(file.toPath(), "court documents".getBytes("UTF-8"));
		try {
			signVerifier.verifySignatureOfFile(sig, file.getPath(), cert, true);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(-303, e.getErrorCode());
		}
		// an EC signer under the RSA CA: the file signature is ECDSA, not the CA's RSA
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		// The test CA issues a certificate for the freshly generated EC public key.
		String ecCert = Base64.encode(pki.issue("CN=EC Test,OU=KMB,OU=personal4IB,O=yessign,C=kr", ec.getPublic()).getEncoded());
		signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(ec.getPrivate());
		signature.update("court documents".getBytes("UTF-8"));
		// The signature covers the rewritten file content; only a non-null result is checked.
		assertNotNull(signVerifier.verifySignatureOfFile(Base64.encode(signature.sign()), file.getPath(), ecCert, false));
	}
}
