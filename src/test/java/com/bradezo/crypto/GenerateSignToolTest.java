/*
 * Tests GenerateSignTool: signing with the server key named in the configuration and reading the
 * result back through PKCS7Verifier, signing with an EC key under the RSA CA, adding a server
 * signer to a detached signature over a precomputed hash, and main printing an encrypted password
 * that BradezoConfigPasswordCipher can decrypt.
 */
package com.bradezo.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.util.Base64;

import stubs.TestPki;

public class GenerateSignToolTest {

	static TestPki pki;

	@BeforeClass
	public static void writePki() throws Exception {
		pki = TestPki.create(new File("target/standins"));
	}

	@Test
	public void serverSignatureVerifies() throws Exception {
		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		byte[] signed = GenerateSignTool.generateSignedDataByConfigurationServerKey(config, "a=1".getBytes());
		PKCS7Verifier verifier = new PKCS7Verifier(Base64.encode(signed));
		assertEquals(pki.server.cert, verifier.getSignerCertificate());
		// The signed content "a=1" is parsed into parameters, so key a yields "1".
		assertEquals("1", verifier.getSignedParameter("a"));
		// The encryption key is a separate entry from the signing key and must match TestPki's
		// server4encrypt key.
		assertArrayEquals(pki.server4encrypt.key.getEncoded(), GenerateSignTool.getEncryptServerPrivateKey(config).getEncoded());
	}

	@Test
	public void signerKeyOtherThanItsCas() throws Exception {
		// an EC key under the RSA CA signs with ECDSA, not with the CA's RSA
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X509Certificate cert = pki.issue("CN=EC Test,OU=KMB,OU=personal4IB,O=yessign,C=kr", ec.getPublic());
		assertEquals(cert, new PKCS7Verifier(Base64.encode(GenerateSignTool.generateSignedData("a=1".getBytes(), ec.getPrivate(), cert))).getSignerCertificate());
	}

	@Test
	public void serverCosignsDetachedSignatureOverHash() throws Exception {
		byte[] data = "a=1".getBytes();
		// The user signs the SHA-256 digest of the data rather than the data itself, giving a
		// detached signature.
		byte[] userSigned = GenerateSignTool.generateSignedDataWithSHA256MD(MessageDigest.getInstance("SHA-256").digest(data), pki.user.key, pki.user.cert);
		byte[] signed = GenerateSignTool.addSignerAtDetachedSignedDataByConfigurationServerKey(BradezoConfig.getDefaultConfiguration(), userSigned);
		GenerateSignTool.verifyMessageDigestAtDetachedSignedData(signed);
		// After the server adds its signer, verifying against the original data finds two signer
		// certificates.
		assertEquals(2, new PKCS7Verifier(Base64.encode(signed), new CMSProcessableByteArray(data)).getSignerCertificates().length);
	}

	@Test
	public void printedPasswordIsReadByConfigCipher() throws Exception {
		// Standard output is captured to read what main prints and restored in finally so other
		// tests print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			GenerateSignTool.main(new String[] { "s3cret!" });
		} finally {
			System.setOut(out);
		}
		// trim drops the trailing line end before the printed text is decrypted back to the
		// password.
		assertEquals("s3cret!", new String(new BradezoConfigPasswordCipher().decryptRawPassword(printed.toString().trim())));
	}
}
