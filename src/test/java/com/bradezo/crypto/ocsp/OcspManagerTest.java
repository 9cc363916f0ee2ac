package com.bradezo.crypto.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.ocsp.response.CertStatusInfo;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.crypto.ocsp.util.OcspAliveChecker;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;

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
		status(config("ocsp.logging", "true", "ocsp.logging.dir", logDir.getPath(),
				"ocsp.message.debug.type", "2", "ocsp.message.store.path", dumpDir.getPath()), pki.revoked.cert);
		String log = new String(Files.readAllBytes(new File(logDir, "ocsp_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toPath()), "UTF-8");
		assertTrue(log, log.contains("RES[" + CertUtil.getSerialHex(pki.revoked.cert) + "][REVOKED]"));
		assertEquals(3, dumpDir.list().length);
	}

	@Test
	public void backupAnswersWhileMainIsDown() throws Exception {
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
		BradezoConfig config = config("ocsp.request.sign", "true", "ocsp.request.certid.hash.algorithm", "SHA256",
				"ocsp.transport.thirdparty.lib", "true");
		assertEquals(CertStatusInfo.REVOKED, status(config, pki.revoked.cert));
	}

	@Test
	public void openapiAnswersForFinancialCertificates() throws Exception {
		standIns.ocsp.stop(OcspResponder.MAIN_PATH);
		standIns.ocsp.stop(OcspResponder.BACKUP_PATH);
		try {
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
}
