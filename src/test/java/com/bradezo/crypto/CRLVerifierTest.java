/*
 * Tests CRL revocation checking against StandIns, which supplies a TestPki and serves the CA's CRL
 * over HTTP with a download counter. config copies the default configuration and overrides chosen
 * keys, and crlCheck turns CertificateVerifier.verifyPathValidation(true) into 0 or the
 * CryptoException code. The tests cover HTTP and LDAP distribution points, a certificate without
 * one, the LDAP fetcher's bind and disconnect, the CRL proxy, the memory and file caches, and
 * per-configuration logging folders. standIns is static and shared, so the cache test compares
 * download counts relative to their value at its start.
 */
package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.fetcher.LdapCrlFetcher;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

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

	/**
	 * keyValues alternates key and value, so config("crl.use.cache", "true", "crl.cache.type",
	 * "memory") overrides two keys; an odd count fails at keyValues[i + 1]. Copying into a new
	 * Properties leaves the shared default configuration unchanged.
	 */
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
		// Runs the full path: the client signs, SignVerifier verifies with the CRL check type, and
		// a revoked signer surfaces as DelfinoServiceException carrying the CryptoException code.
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
		// The userLdap and revokedLdap certificates are checked through their LDAP distribution
		// points, with the good one passing and the revoked one failing.
		assertEquals(0, crlCheck(pki.userLdap.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, crlCheck(pki.revokedLdap.cert, config));
	}

	@Test
	public void noDistributionPoint() throws Exception {
		// The certificate is issued with no extra extensions, so no distribution point can be read
		// from it.
		assertEquals(CryptoException.CRL_VALIDATION_GET_DP_FROM_CERT_ERROR,
				crlCheck(pki.issue("CN=No CRL DP Test,O=yessign,C=kr", pki.user.cert.getPublicKey()), config()));
	}

	@Test
	public void ldapConnectionClosedAfterTheFetch() throws Exception {
		BlockingQueue<String> log = new LinkedBlockingQueue<String>();
		// BIND and SEARCH are both allowed, so the fetch succeeds, and every access-log entry is
		// queued in log.
		InMemoryDirectoryServer ldap = directory(log, OperationType.BIND, OperationType.SEARCH);
		try {
			assertEquals(standIns.crl.crl, new LdapCrlFetcher().fetchCRL("ldap://127.0.0.1:" + ldap.getListenPort() + "/c=kr"));
			String line;
			// Each poll waits up to 10 seconds for the next log entry; a timeout yields null and
			// ends the loop, which then fails the assertion.
			do {
				line = log.poll(10, TimeUnit.SECONDS);
			} while (line != null && !line.contains("DISCONNECT"));
			assertNotNull("the connection is closed", line);
		} finally {
			ldap.shutDown(true);
		}
	}

	@Test
	public void ldapBindRefused() throws Exception {
		// Only SEARCH is allowed, so the fetcher's bind is refused and fetchCRL must raise
		// CrlFetchException.
		InMemoryDirectoryServer ldap = directory(new LinkedBlockingQueue<String>(), OperationType.SEARCH);
		try {
			new LdapCrlFetcher().fetchCRL("ldap://127.0.0.1:" + ldap.getListenPort() + "/c=kr");
			fail("the bind is refused");
		} catch (CrlFetchException e) {
			assertEquals(-20010, e.getErrorCode());
		} finally {
			ldap.shutDown(true);
		}
	}

	/** an LDAP directory on a free port holding the CA's CRL at c=kr, allowing only the given operations; its access log into log */
	private static InMemoryDirectoryServer directory(final BlockingQueue<String> log, OperationType... allowed) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=kr");
		// Port 0 lets the system choose a free port, which the tests read back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		config.setAllowedOperationTypes(EnumSet.of(allowed[0], allowed));
		// Without a schema the server does not check the entry, so the country object can carry
		// the CRL attribute.
		config.setSchema(null);
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		// The LDIF "::" form takes a base64 value, here the DER of the same CRL that the HTTP
		// point serves, so fetchCRL's result can be compared with standIns.crl.crl.
		ldap.add("dn: c=kr", "objectClass: top", "objectClass: country", "c: kr", "certificateRevocationList;binary:: "
				+ Base64.getEncoder().encodeToString(standIns.crl.crl.getEncoded()));
		ldap.startListening();
		return ldap;
	}

	@Test
	public void throughTheProxy() {
		// Through the configured proxy the good and revoked certificates keep their results, and a
		// proxy URL that yields no CRL gives the download error code.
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
		// With crl.cache.type removed, a file-based store under crl.store.root must still serve
		// the repeat checks from the cache.
		BradezoConfig typeUnset = config("crl.use.cache", "true", "crl.store.root", folder.newFolder().getPath());
		typeUnset.remove("crl.cache.type");
		secondCheckFromTheCache(typeUnset);
	}

	@Test
	public void eachConfigurationLogsInItsOwnFolder() throws Exception {
		// Two separate folders each receive exactly one non-empty log file, so the log location
		// follows each configuration rather than the first one used.
		for (File dir : new File[] { folder.newFolder(), folder.newFolder() }) {
			assertEquals(0, crlCheck(pki.user.cert, config("crl.logging", "true", "crl.logging.dir", dir.getPath())));
			File[] logs = dir.listFiles();
			assertEquals(1, logs.length);
			assertTrue(logs[0].length() > 0);
		}
	}

	/** one download for the first check, the next checks from the cache */
	private static void secondCheckFromTheCache(BradezoConfig config) {
		// Three checks cost a single HTTP download: the first user check fetches the CRL, and the
		// revoked check and the repeat user check read it from the cache, so the counter rises
		// from n to n + 1.
		int downloads = standIns.crl.httpDownloads.get();
		assertEquals(0, crlCheck(pki.user.cert, config));
		assertEquals(CryptoException.CRL_VALIDATION_CERT_REVOKED, crlCheck(pki.revoked.cert, config));
		assertEquals(0, crlCheck(pki.user.cert, config));
		assertEquals(downloads + 1, standIns.crl.httpDownloads.get());
	}
}
