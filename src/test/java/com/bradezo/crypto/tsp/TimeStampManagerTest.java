/*
 * Tests TimeStampManager against a local TSA. One token is checked for the message imprint and
 * nonce it carries. A request signed with the server key is checked through the signer that Tsa
 * last recorded. An unreachable TSA URL is expected to raise TimeStampException. The digest MD is
 * computed once in the @BeforeClass method and shared by every test.
 */
package com.bradezo.crypto.tsp;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Properties;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;

import stubs.StandIns;
import stubs.TestPki;
import stubs.Tsa;

public class TimeStampManagerTest {

	private static StandIns standIns;

	private static byte[] MD;

	@BeforeClass
	public static void startStandIns() throws Exception {
		standIns = StandIns.start();
		// A SHA-256 digest of 32 bytes, used as the message imprint in each request.
		MD = MessageDigest.getInstance("SHA-256").digest("tsp".getBytes("UTF-8"));
	}

	@Test
	public void tokenCarriesHashAndNonce() throws Exception {
		// The second argument is sent as the nonce; the test reads it back from the token info.
		byte[] token = TimeStampManager.getInstance().getTimeStampToken(MD, 20240101L);
		// The token bytes are parsed as CMS signed data before they are wrapped as a
		// TimeStampToken.
		TimeStampTokenInfo info = new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo();
		assertArrayEquals(MD, info.getMessageImprintDigest());
		assertEquals(20240101L, info.getNonce().longValue());
	}

	@Test
	public void signedRequestIsUnwrappedByTsa() throws Exception {
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		// The certificate, key and password properties together make TimeStampManager sign its
		// request with the server key pair.
		properties.setProperty("tsp.sign.certificate.path", standIns.pki.server.certFile.getPath());
		properties.setProperty("tsp.sign.privatekey.path", standIns.pki.server.keyFile.getPath());
		properties.setProperty("tsp.sign.privatekey.password", TestPki.ENCRYPTED_PASSWORD);
		assertNotNull(TimeStampManager.getInstance(new BradezoConfig(properties)).getTimeStampToken(MD));
		// Tsa.lastRequestSigner records the signer of the most recent request, so its serial must
		// equal the server certificate's serial.
		assertEquals(standIns.pki.server.serial(), Tsa.lastRequestSigner.getSerialNumber());
	}

	@Test(expected = TimeStampException.class)
	public void tsaDown() throws Exception {
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		// A local URL where the test expects no TSA to answer, so the request fails.
		properties.setProperty("tsp.server.url", "http://127.0.0.1:18099/tsa");
		TimeStampManager.getInstance(new BradezoConfig(properties)).getTimeStampToken(MD);
	}
}
