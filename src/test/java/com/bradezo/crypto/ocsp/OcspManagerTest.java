/*
 * Tests OcspManager against StandIns, whose OCSP responder serves main, backup and additional
 * paths that tests can stop and start, with its responder certificate and nonce echo adjustable.
 * config copies the default configuration and overrides chosen keys, and status asks
 * OcspManager.getInstance for that configuration and returns the status info. standIns is static
 * and shared by every test, so each test that stops a path, swaps the certificate or turns off the
 * nonce puts it back in finally. The cases cover SignVerifier's OCSP type, responder pinning,
 * logging and dumps, failover to backup and additional responders, signed requests, the openapi
 * route, the alive checker, archive cutoff, responder errors, proxies, and the openapi HTTP
 * clients' query encoding.
 */
package com.bradezo.crypto.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.util.io.Streams;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.ocsp.response.CertStatusInfo;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.crypto.ocsp.transport.openapi.ApacheHttpClient;
import com.bradezo.crypto.ocsp.transport.openapi.DefaultHttpClient;
import com.bradezo.crypto.ocsp.transport.openapi.HttpRequest;
import com.bradezo.crypto.ocsp.util.OcspAliveChecker;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;
import com.sun.net.httpserver.HttpServer;

import stubs.Client;
import stubs.OcspResponder;
import stubs.StandIns;
import stubs.TestPki;

public class OcspManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static StandIns standIns;
	private static TestPki pki;

	@BeforeClass
	public static void startStandIns() throws Exception {
		standIns = StandIns.start();
		pki = standIns.pki;
	}

	/** conf/delfino.properties with some keys changed */
	private static BradezoConfig config(String... keyValues) {
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return new BradezoConfig(properties);
	}

	private static CertStatusInfo status(BradezoConfig config, X509Certificate cert) throws Exception {
		return OcspManager.getInstance(config).getCertStatus(cert).getCertStatusInfo();
	}

	@Test
	public void signVerifierTypeTwoPassesTheGoodUserAndFailsTheRevoked() throws Exception {
		SignVerifier signVerifier = new SignVerifier(BradezoConfig.getDefaultConfiguration());
		String text = "account=110-123-456789&amount=10000";
		// With the OCSP check type a good signer verifies, and a revoked one surfaces as
		// DelfinoServiceException carrying OCSP_RESULT_REVOKED.
		assertEquals(pki.user.cert, signVerifier.verifyPKCS7(Client.sign(text, pki.user, null, null, true),
				SignVerifier.CERT_STATUS_CHECK_TYPE_OCSP).getSignerCertificate());
		try {
			signVerifier.verifyPKCS7(Client.sign(text, pki.revoked, null, null, true), SignVerifier.CERT_STATUS_CHECK_TYPE_OCSP);
			fail("the certificate is revoked");
		} catch (DelfinoServiceException e) {
			assertEquals(CryptoException.OCSP_RESULT_REVOKED, e.getErrorCode());
		}
	}

	@Test
	public void responseSignedByAnotherThanThePinnedResponderIsRejected() throws Exception {
		try {
			// Pinning the TSA certificate as the responder certificate means a response signed by
			// the OCSP key no longer matches.
			status(config("ocsp.responder.certificate.path", pki.tsa.certFile.getPath()), pki.user.cert);
			fail("the response is not signed by the pinned responder");
		} catch (OcspException e) {
			assertEquals(OcspException.OCSP_RESPONSE_SIGNATURE_VALDIATION_FAIL, e.getErrorCode());
		}
	}

	@Test
	public void logsAndDumpsTheMessages() throws Exception {
		File logDir = folder.newFolder("log");
		File dumpDir = folder.newFolder("dump");
		// Debug type 2 writes message dumps under the store path, and the log goes to a file named
		// by today's date.
		status(config("ocsp.logging", "true", "ocsp.logging.dir", logDir.getPath(),
				"ocsp.message.debug.type", "2", "ocsp.message.store.path", dumpDir.getPath()), pki.revoked.cert);
		String log = new String(Files.readAllBytes(new File(logDir, "ocsp_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toPath()), "UTF-8");
		// The log line carries the certificate serial in hex with its status.
		assertTrue(log, log.contains("RES[" + CertUtil.getSerialHex(pki.revoked.cert) + "][REVOKED]"));
		assertEquals(3, dumpDir.list().length);
	}

	@Test
	public void backupAnswersWhileMainIsDown() throws Exception {
		// With main stopped, the backup still answers, and finally restarts main for the other
		// tests.
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		try {
			assertEquals(CertStatusInfo.REVOKED, status(config(), pki.revoked.cert));
		} finally {
			standIns.ocsp.start(OcspResponder.MAIN_PATH);
		}
	}

	@Test
	public void additionalResponderAnswersForItsPolicyOid() throws Exception {
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		standIns.ocsp.stop(OcspResponder.BACKUP_PATH);
		try {
			// With main and backup down, the userLdap certificate is still answered by the
			// additional responder for its policy OID, while the user certificate has no route
			// left and the transport error escapes.
			assertEquals(CertStatusInfo.GOOD, status(config(), pki.userLdap.cert));
			try {
				status(config(), pki.user.cert);
				fail("the default responders are down");
			} catch (OcspTransportException expected) {
			}
		} finally {
			standIns.ocsp.start(OcspResponder.MAIN_PATH);
			standIns.ocsp.start(OcspResponder.BACKUP_PATH);
		}
	}

	@Test
	public void signedRequestWithSha256CertId() throws Exception {
		// Turns on request signing and a SHA-256 CertID, sent through the third-party transport.
		BradezoConfig config = config("ocsp.request.sign", "true", "ocsp.request.certid.hash.algorithm", "SHA256",
				"ocsp.transport.thirdparty.lib", "true");
		assertEquals(CertStatusInfo.REVOKED, status(config, pki.revoked.cert));
	}

	@Test
	public void openapiAnswersForFinancialCertificates() throws Exception {
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		standIns.ocsp.stop(OcspResponder.BACKUP_PATH);
		try {
			// With financial certificates on, both certificates are answered through the openapi
			// route even while main and backup are down.
			BradezoConfig config = config("ocsp.status.fincert", "true");
			assertEquals(CertStatusInfo.GOOD, status(config, pki.user.cert));
			assertEquals(CertStatusInfo.REVOKED, status(config, pki.revoked.cert));
		} finally {
			standIns.ocsp.start(OcspResponder.MAIN_PATH);
			standIns.ocsp.start(OcspResponder.BACKUP_PATH);
		}
	}

	@Test
	public void aliveCheckerTellsRunningFromStopped() throws Exception {
		String url = "http://" + StandIns.HOST + ":" + StandIns.HTTP_PORT + OcspResponder.MAIN_PATH;
		// A running responder reports true; once stopped, the call with true as its last argument
		// throws instead.
		assertTrue(OcspAliveChecker.checkAlive(url, 5, 5, false));
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		try {
			OcspAliveChecker.checkAlive(url, 5, 5, true);
			fail("the responder is stopped");
		} catch (OcspTransportException expected) {
		} finally {
			standIns.ocsp.start(OcspResponder.MAIN_PATH);
		}
	}

	@Test
	public void archiveCutoffIsRead() throws Exception {
		// The responder's archive cutoff is read back and matches the CA's notBefore.
		assertEquals(pki.ca.cert.getNotBefore(), OcspManager.getInstance(config()).getCertStatus(pki.user.cert).getArchiveCutOff());
	}

	@Test
	public void expiredResponderOrMissingNonceIsAnOcspError() throws Exception {
		// Reissues the responder certificate with the same subject and key, but with both validity
		// offsets negative so it has already expired.
		standIns.ocsp.setResponderCert(pki.issue(pki.ocsp.cert.getSubjectX500Principal().getName(), pki.ocsp.cert.getPublicKey(), -730, -365,
				TestPki.extendedKeyUsage(false, KeyPurposeId.id_kp_OCSPSigning), TestPki.crlDistributionPoint(TestPki.CRL_HTTP_URL)));
		try {
			status(config(), pki.user.cert);
			fail("the responder's certificate has expired");
		} catch (OcspException e) {
			assertEquals(OcspException.OCSP_RESPONDER_CERT_IS_NOT_VALID, e.getErrorCode());
		} finally {
			standIns.ocsp.setResponderCert(pki.ocsp.cert);
		}
		// With the nonce left out of the response, the manager fails with
		// GET_NONCE_FROM_RESPONSE_FAIL.
		standIns.ocsp.echoNonce = false;
		try {
			status(config(), pki.user.cert);
			fail("the response has no nonce");
		} catch (OcspException e) {
			assertEquals(OcspException.GET_NONCE_FROM_RESPONSE_FAIL, e.getErrorCode());
		} finally {
			standIns.ocsp.echoNonce = true;
		}
	}

	@Test
	public void certificateWithoutAuthorityKeyIdentifierIsAnOcspError() throws Exception {
		// with financial certificates on, its lack of certificate policies does not stop it either
		for (BradezoConfig config : new BradezoConfig[] { config(), config("ocsp.status.fincert", "true") }) {
			try {
				status(config, pki.ca.cert);
				fail("the self-signed certificate names no issuer key");
			} catch (OcspException e) {
				assertEquals(OcspException.ISSUER_CERT_NOT_FOUND, e.getErrorCode());
			}
		}
	}

	@Test
	public void additionalServerDroppedFromTheConfigurationIsNotAsked() throws Exception {
		// Builds a manager from the default configuration, which includes the additional
		// responder; the next configuration empties that key, as spelled, and the answer must come
		// from the backup.
		OcspManager.getInstance(config());
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		standIns.ocsp.stop(OcspResponder.ADDITIONAL_PATH);
		try {
			assertEquals(CertStatusInfo.GOOD, status(config("ocsp.additinonal", ""), pki.userLdap.cert));
		} finally {
			standIns.ocsp.start(OcspResponder.MAIN_PATH);
			standIns.ocsp.start(OcspResponder.ADDITIONAL_PATH);
		}
	}

	@Test
	public void backupIsAskedThroughTheProxy() throws Exception {
		// a forward proxy that reaches the stand-ins; the backup's address 127.0.0.2 is reachable only through it
		HttpServer proxy = HttpServer.create(new InetSocketAddress(StandIns.HOST, 0), 0);
		// Forwards each request's path and body to the StandIns HTTP port with NO_PROXY, so the
		// forwarding connection does not itself go through a proxy.
		proxy.createContext("/", exchange -> {
			HttpURLConnection conn = (HttpURLConnection) new URL("http", StandIns.HOST, StandIns.HTTP_PORT,
					exchange.getRequestURI().getPath()).openConnection(Proxy.NO_PROXY);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			conn.getOutputStream().write(Streams.readAll(exchange.getRequestBody()));
			// A non-200 reply is passed on with no body.
			byte[] body = conn.getResponseCode() == 200 ? Streams.readAll(conn.getInputStream()) : new byte[0];
			// String.valueOf turns a missing content type into the text "null" instead of passing
			// null.
			exchange.getResponseHeaders().set("Content-Type", String.valueOf(conn.getContentType()));
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(conn.getResponseCode(), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		try {
			// Both the built-in and the third-party transport must reach the backup through the
			// proxy, since main is stopped.
			for (String thirdPartyLib : new String[] { "false", "true" }) {
				assertEquals(CertStatusInfo.REVOKED, status(config("ocsp.proxy.use", "true", "ocsp.proxy.host", StandIns.HOST,
						"ocsp.proxy.port", String.valueOf(proxy.getAddress().getPort()), "backup.ocsp.responder.host", "127.0.0.2",
						"ocsp.transport.thirdparty.lib", thirdPartyLib), pki.revoked.cert));
			}
		} finally {
			standIns.ocsp.start(OcspResponder.MAIN_PATH);
			proxy.stop(0);
		}
	}

	@Test
	public void openapiClientsSendTheQueryEncodedOnceAndReadRepliesWithoutContentType() throws Exception {
		// The handler echoes the raw query and sends no Content-Type, so the clients must read a
		// reply without one.
		standIns.http.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestURI().getRawQuery().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Encoding", "identity");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			HttpRequest<String> request = new HttpRequest<String>();
			request.setUrl("http://" + StandIns.HOST + ":" + StandIns.HTTP_PORT + "/echo");
			request.setQuery(Collections.singletonMap("dn", "O=yessign/C=kr"));
			OcspConfig ocspConfig = OcspConfig.getInstance(config());
			// '=' and '/' must each appear encoded once, as %3D and %2F; encoding twice would give
			// %253D.
			assertEquals("dn=O%3Dyessign%2FC%3Dkr", new DefaultHttpClient(ocspConfig).get(request).getBody());
			assertEquals("dn=O%3Dyessign%2FC%3Dkr", new ApacheHttpClient(ocspConfig).get(request).getBody());
		} finally {
			// Removing the handler leaves the shared server as other tests expect it.
			standIns.http.removeContext("/echo");
		}
	}
}
