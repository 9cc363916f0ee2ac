package com.bradezo.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.crypto.pkcs7.PKCS7VerifyDefaultImpl;
import com.bradezo.util.Base64;

import stubs.Client;
import stubs.TestPki;

/**
 * Tests PKCS7Verifier on text built once by Client.signedText from ordered fields, confirm-screen
 * pairs and a nonce. Cases cover reading those parts back, tampered content, detached signatures,
 * signed data with no signers for both verifier classes, and the PKCS7Dump text.
 */
public class PKCS7VerifierTest {

	static TestPki pki;
	static String text;

	@BeforeClass
	public static void signedText() throws Exception {
		pki = TestPki.create(new File("target/standins"));
		// LinkedHashMap keeps insertion order, so the raw signed data reads
		// "account=110-123-456789&amount=10000".
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("account", "110-123-456789");
		fields.put("amount", "10000");
		Map<String, String> confirm = new LinkedHashMap<String, String>();
		confirm.put("받는분", "홍길동");
		confirm.put("금액", "10,000원");
		text = Client.signedText(fields, confirm, "n0nce-1");
	}

	@Test
	public void goodSignatureGivesItsFields() throws Exception {
		PKCS7Verifier verifier = new PKCS7Verifier(Client.sign(text, pki.user, TestPki.VID_IDN, TestPki.VID_RANDOM, true));
		assertEquals(pki.user.cert, verifier.getSignerCertificate());
		assertEquals("10000", verifier.getSignedParameter("amount"));
		assertEquals("account=110-123-456789&amount=10000", verifier.getOriginSignedRawData());
		assertEquals("홍길동", verifier.getUserConfirmFormat().get("받는분"));
		assertEquals("n0nce-1", verifier.getDelfinoNonce());
		assertEquals(TestPki.VID_RANDOM_BASE64, verifier.getVidRandom());
	}

	@Test
	public void changedContentFails() throws Exception {
		byte[] der = Base64.decode(Client.sign(text, pki.user, null, null, true));
		// The index of "amount=1" plus 7 is that '1'; setting '9' turns the amount into 90000,
		// which breaks the signature, and the error code is reported both overall and for the
		// first signer info.
		der[new String(der, "ISO-8859-1").indexOf("amount=1") + 7] = '9';
		try {
			new PKCS7Verifier(Base64.encode(der));
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getErrorCode());
			assertEquals(-1204, e.getSignerInfoResults().get(0).getErrorCode());
		}
	}

	@Test
	public void detachedVerifiesAgainstItsContentOnly() throws Exception {
		// The last argument false produces a signature without embedded content.
		String pkcs7 = Client.sign(text, pki.user, null, null, false);
		assertEquals(pki.user.cert, new PKCS7Verifier(pkcs7, "UTF-8", true).getSignerCertificate());
		// With the original content supplied the signer is found, while other content on the next
		// lines fails with the same code as tampering.
		assertEquals(pki.user.cert, new PKCS7Verifier(pkcs7, new CMSProcessableByteArray(text.getBytes("UTF-8"))).getSignerCertificate());
		try {
			new PKCS7Verifier(pkcs7, new CMSProcessableByteArray("amount=90000".getBytes("UTF-8")));
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getErrorCode());
		}
	}

	@Test
	public void signedDataWithoutSignersFails() throws Exception {
		// The generator holds certificates but no signer, so the result carries content without
		// any signer info, and both verifier classes reject it.
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(Arrays.asList(pki.user.cert)));
		String pkcs7 = Base64.encode(generator.generate(new CMSProcessableByteArray(text.getBytes("UTF-8")), true).getEncoded());
		try {
			new PKCS7Verifier(pkcs7);
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getErrorCode());
		}
		try {
			new PKCS7VerifyDefaultImpl(pkcs7);
			fail();
		} catch (CryptoException e) {
			assertEquals(-303, e.getErrorCode());
		}
	}

	@Test
	public void dumpShowsTheSigner() throws Exception {
		String dump = PKCS7Dump.dumpAsString(Client.sign(text, pki.user, null, null, true));
		assertEquals(true, dump.contains("Subject: " + pki.user.cert.getSubjectX500Principal()));
		assertEquals(true, dump.contains("SerialNumber: " + pki.user.serial()));
	}
}
