/*
 * Tests CertificateVerifier under the default configuration: path building to the configured CA
 * store, error codes for expired and unknown-CA certificates, policy OIDs allowed by the OID file,
 * VID matching, and the error when the CA store path is not a folder.
 */
package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;

import stubs.TestPki;

public class CertificateVerifierTest {

	private static TestPki pki;

	@BeforeClass
	public static void createPki() throws Exception {
		pki = TestPki.create(new File("target/standins"));
	}

	private static CertificateVerifier verifier(X509Certificate cert) {
		return new CertificateVerifier(cert, BradezoConfig.getDefaultConfiguration());
	}

	/**
	 * Passing false skips the revocation check, so only path and validity errors reach the
	 * returned code.
	 */
	private static int pathErrorCode(X509Certificate cert) {
		try {
			verifier(cert).verifyPathValidation(false);
			return 0;
		} catch (CryptoException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void pathToTheCaStore() throws Exception {
		// A successful build ends at the TestPki CA certificate as trust anchor.
		assertEquals(pki.ca.cert, verifier(pki.user.cert).verifyPathValidationWithResult(false).getTrustAnchor().getTrustedCert());
		assertEquals(CryptoException.EXPIRED_CERTIFICATE_ERROR, pathErrorCode(pki.expired.cert));
		assertEquals(CryptoException.PATH_VALIDATION_CERT_PATH_BUILD_ERROR, pathErrorCode(pki.unknownCaUser.cert));
	}

	@Test
	public void policyFromOidFile() throws Exception {
		assertTrue(verifier(pki.user.cert).isAllowCertificatePolicy());
		assertFalse(verifier(pki.policyOutside.cert).isAllowCertificatePolicy());
	}

	@Test
	public void vidOfIdentityNumber() throws Exception {
		assertTrue(verifier(pki.user.cert).isValidVID(TestPki.VID_RANDOM_BASE64, TestPki.VID_IDN));
		// The VID binds the random value to one identity number, so another number fails, and so
		// does the same pair against a different certificate.
		assertFalse(verifier(pki.user.cert).isValidVID(TestPki.VID_RANDOM_BASE64, "8001011234568"));
		assertFalse(verifier(pki.userLdap.cert).isValidVID(TestPki.VID_RANDOM_BASE64, TestPki.VID_IDN));
	}

	@Test
	public void caStoreThatIsNotAFolderIsAConfigurationError() throws Exception {
		// A configuration holding only this key, pointed at the CA certificate file instead of a
		// folder.
		java.util.Properties properties = new java.util.Properties();
		properties.setProperty("cacertificates.path", pki.ca.certFile.getPath());
		try {
			new CertificateVerifier(pki.user.cert, new BradezoConfig(properties)).verifyPathValidation(false);
			fail();
		} catch (CryptoException e) {
			assertEquals(CryptoException.CONFIGURATION_ERROR, e.getErrorCode());
		}
	}
}
