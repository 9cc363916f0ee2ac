package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradezo.BradezoConfig;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;

import stubs.Client;
import stubs.StandIns;
import stubs.TestPki;

public class CRLVerifierTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandIns standIns;
	private static TestPki pki;

	@BeforeClass
	public static void startStandIns() throws Exception {
		standIns = StandIns.start();
		pki = standIns.pki;
	}

	private static BradezoConfig config(String... keyValues) {
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return new BradezoConfig(properties);
	}

	/** path validation with the CRL check (type 1): 0 or the error code */
	private static int crlCheck(X509Certificate cert, BradezoConfig config) {
		try {
			new CertificateVerifier(cert, config).verifyPathValidation(true);
			return 0;
		} catch (CryptoException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void httpDistributionPointThroughSignVerifier() throws Exception {
		SignVerifier signVerifier = new SignVerifier(config());
		String text = "account=110-123-456789&amount=10000";
		assertEquals(pki.user.cert, signVerifier.verifyPKCS7(Client.sign(text, pki.user, null, null, true),
				SignVerifier.CERT_STATUS_CHECK_TYPE_CRL).getSignerCertificate());
		try {
			signVerifier.verifyPKCS7(Client.sign(text, pki.revoked, null, null, true), SignVerifier.CERT_STATUS_CHECK_TYPE_CRL);
			fail("the certificate is revoked");
		} catch (DelfinoServiceException e) {
			assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, e.getErrorCode());
		}
	}

	@Test
	public void ldapDistributionPoint() {
		BradezoConfig config = config();
		assertEquals(0, crlCheck(pki.userLdap.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, crlCheck(pki.revokedLdap.cert, config));
	}

	@Test
	public void throughTheProxy() {
		BradezoConfig config = config("crl.use.proxy", "true");
		assertEquals(0, crlCheck(pki.userLdap.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, crlCheck(pki.revoked.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CRL_DOWNLOAD_ERROR,
				crlCheck(pki.user.cert, config("crl.use.proxy", "true", "crl.proxy.url", "http://127.0.0.1:18080/nocrlproxy")));
	}

	@Test
	public void memoryCache() {
		secondCheckFromTheCache(config("crl.use.cache", "true", "crl.cache.type", "memory"));
	}

	@Test
	public void fileCache() throws Exception {
		secondCheckFromTheCache(config("crl.use.cache", "true", "crl.cache.type", "file",
				"crl.store.root", folder.newFolder().getPath()));
	}

	/** one download for the first check, the next checks from the cache */
	private static void secondCheckFromTheCache(BradezoConfig config) {
		int downloads = standIns.crl.httpDownloads.get();
		assertEquals(0, crlCheck(pki.user.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, crlCheck(pki.revoked.cert, config));
		assertEquals(0, crlCheck(pki.user.cert, config));
		assertEquals(downloads + 1, standIns.crl.httpDownloads.get());
	}
}
