/*
 * Tests the court-file verifiers. A signed file from ScourtFiles.sign must verify, report the
 * signer, name and modification time, and save its content both from the verifier's result and
 * from a result filled only in memory; with one bit flipped it fails with -303. An envelope made
 * for the server's encryption certificate must decrypt to the same content. An envelope for
 * another certificate, and one whose encrypted key is overwritten, are both expected to fail with
 * -1204.
 */
package com.bradezo.service;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;

import stubs.ScourtFiles;
import stubs.TestPki;

public class ScourtFileVerifierTest {

	static TestPki pki;
	static final byte[] CONTENT = "소장: 원고 홍길동, 피고 김철수".getBytes(StandardCharsets.UTF_8);
	/**
	 * A fixed modification time, compared exactly after the round trip.
	 */
	static final Date LAST_MODIFIED = new Date(1700000000000L);

	@BeforeClass
	public static void createPki() throws Exception {
		pki = TestPki.create(new File("target/standins"));
	}

	@Test
	public void signedFileVerifiesAndItsContentIsSaved() throws Exception {
		// Packs the name, modification time and content into one file signed by the test user.
		byte[] file = ScourtFiles.sign("소장.hwp", LAST_MODIFIED, CONTENT, pki.user);
		ScourtFileSignVerifier verifier = new ScourtFileSignVerifier(BradezoConfig.getDefaultConfiguration());
		ScourtFileSignVerifierResult result = verifier.verifyFileSignData(new ByteArrayInputStream(file), true);
		assertTrue(result.isVerified());
		assertEquals(pki.user.cert, result.getSignerCert());
		assertEquals("소장.hwp", result.getFileName());
		assertEquals(LAST_MODIFIED, result.getLastModDate());
		File saved = new File("target/scourt/소장.hwp");
		// Writes the recovered content to the given path; the bytes read back must equal CONTENT.
		result.saveOriginFile(saved.getPath());
		assertArrayEquals(CONTENT, Files.readAllBytes(saved.toPath()));
		// the content in memory only, no temporary file
		ScourtFileSignVerifierResult inMemory = new ScourtFileSignVerifierResult();
		// This result never went through verification and holds only the content set here.
		inMemory.setOriginFileData(CONTENT);
		File savedFromMemory = new File("target/scourt/메모리.hwp");
		inMemory.saveOriginFile(savedFromMemory.getPath());
		assertArrayEquals(CONTENT, Files.readAllBytes(savedFromMemory.toPath()));

		// Flipping the lowest bit of the last byte is enough to make verification fail.
		file[file.length - 1] ^= 1;
		try {
			verifier.verifyFileSignData(new ByteArrayInputStream(file), true);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals(-303, e.getErrorCode());
		}
	}

	@Test
	public void envelopeDecryptsWithTheServerKey() throws Exception {
		ScourtFileEnvelopeVerifier verifier = new ScourtFileEnvelopeVerifier(BradezoConfig.getDefaultConfiguration());
		// The envelope targets the server encryption certificate; the verifier's default
		// configuration decrypts it.
		ScourtFileEnvelopeVerifierResult result = verifier.verifyFileEnvelopeData(
				new ByteArrayInputStream(ScourtFiles.envelope("소장.hwp", LAST_MODIFIED, CONTENT, pki.server4encrypt.cert)));
		assertTrue(result.isVerified());
		assertEquals("소장.hwp", result.getFileName());
		assertEquals(LAST_MODIFIED, result.getLastModDate());
		assertArrayEquals(CONTENT, result.getOriginFileData());
		// made for another certificate; and an encrypted key at or above the server key's modulus
		byte[] tooLarge = ScourtFiles.envelope("소장.hwp", LAST_MODIFIED, CONTENT, pki.server4encrypt.cert);
		// Reads the first recipient's encrypted key out of the enveloped data's ASN.1 structure.
		byte[] encryptedKey = KeyTransRecipientInfo.getInstance(EnvelopedData.getInstance(ContentInfo.getInstance(
				new ASN1InputStream(tooLarge).readObject()).getContent()).getRecipientInfos().getObjectAt(0)).getEncryptedKey().getOctets();
		// ISO-8859-1 maps bytes to chars one to one, so the string index of the key is its byte
		// offset in the file.
		int at = new String(tooLarge, StandardCharsets.ISO_8859_1).indexOf(new String(encryptedKey, StandardCharsets.ISO_8859_1));
		// A run of 0xff bytes as long as a k-byte modulus has the value 256^k − 1, which is at
		// least any modulus of that length.
		Arrays.fill(tooLarge, at, at + encryptedKey.length, (byte) 0xff);
		// Both the envelope for another certificate and the overwritten one are expected to fail
		// with the same code.
		for (byte[] file : new byte[][] { ScourtFiles.envelope("소장.hwp", LAST_MODIFIED, CONTENT, pki.ispKm.cert), tooLarge }) {
			try {
				verifier.verifyFileEnvelopeData(new ByteArrayInputStream(file));
				fail();
			} catch (DelfinoServiceException e) {
				assertEquals(-1204, e.getErrorCode());
			}
		}
	}
}
