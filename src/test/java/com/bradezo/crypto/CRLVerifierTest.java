package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradezo.BradezoConfig;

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
	public void httpDistributionPoint() {
		BradezoConfig config = config();
		assertEquals(0, crlCheck(pki.user.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, crlCheck(pki.revoked.cert, config));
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
