package com.bradezo.service.mydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.ucpid.UCPIDConfig;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.UCPIDManager;
import com.bradezo.crypto.ucpid.handler.DefaultUCPIDResponseHandlerImpl;
import com.bradezo.crypto.ucpid.response.PersonInfo;
import com.bradezo.crypto.ucpid.transport.UCPIDTransportDefaultImpl;
import com.bradezo.util.Base64Url;

import stubs.MyDataClient;
import stubs.StandIns;
import stubs.TestPki;
import stubs.TestPki.Entity;

public class MyDataAuthServiceTest {

	static final String CONSENT = "본인확인정보 제공에 동의합니다";

	static StandIns standIns;

	@BeforeClass
	public static void start() throws Exception {
		standIns = StandIns.start();
	}

	static String nonce() {
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		return Base64Url.encode(random);
	}

	@Test
	public void verifySignedDataGivesConsentAndRequestInfo() throws Exception {
		SignedMyData signed = MyDataClient.sign(standIns.pki.user, CONSENT, "consent-1", nonce(), MyDataClient.REAL_NAME | MyDataClient.CI);
		long now = System.currentTimeMillis();
		MyDataVerifyResult result = new MyDataAuthService().verifySignedData(signed, now - 60000, now + 60000);
		assertEquals(CONSENT, result.getConsentInfo().getConsent());
		assertEquals(standIns.pki.user.cert, result.getConsentInfo().getSignerCertificate());
		PersonInfoReqInfo requestInfo = result.getPersonInfoReqInfo();
		assertEquals(CONSENT, requestInfo.getUserAgreement());
		assertTrue(requestInfo.isRequestRealName() && requestInfo.isRequestCi());
		assertFalse(requestInfo.isRequestGender() || requestInfo.isRequestNationalInfo() || requestInfo.isRequestBirthDate());
	}

	@Test
	public void verifySignedDataRefusesAnotherUcpidNonce() throws Exception {
		// the request's nonce as Base64Url text, or as raw bytes that are not Base64Url
		for (String requestNonce : new String[] { nonce(), "r\u0001w*n0nce:bytes" }) {
			SignedMyData signed = MyDataClient.sign(standIns.pki.user, CONSENT, "consent-1", requestNonce, MyDataClient.REAL_NAME);
			signed.setUcpidNonce(nonce());
			long now = System.currentTimeMillis();
			try {
				new MyDataAuthService().verifySignedData(signed, now - 60000, now + 60000);
				fail();
			} catch (MyDataAuthException e) {
				assertEquals(MyDataAuthException.UCPID_INVALID_NONCE, e.getErrorCode());
			}
		}
	}

	@Test
	public void personInfoOverTcpHasTheAgreedFieldsOnly() throws Exception {
		SignedMyData signed = MyDataClient.sign(standIns.pki.user, CONSENT, "consent-1", nonce(), MyDataClient.REAL_NAME | MyDataClient.BIRTH_DATE);
		PersonInfo personInfo = new MyDataAuthService().getUCPIDPersonInfo("yessign", signed.getSignedPersonInfoReq(), "0123456789");
		assertEquals(TestPki.VID_NAME, personInfo.getRealName());
		assertEquals("19800101", personInfo.getBirthDate());
		assertEquals("0123456789", personInfo.getCpRequestNumber());
		assertNull(personInfo.getGender());
		assertNull(personInfo.getCi());
	}

	@Test
	public void personInfoOverTheGateway() throws Exception {
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		properties.setProperty("ucpid.responder.gateway", "http://127.0.0.1:18080/ucpid/gateway");
		SignedMyData signed = MyDataClient.sign(standIns.pki.user, CONSENT, "consent-1", nonce(), MyDataClient.GENDER | MyDataClient.CI);
		PersonInfo personInfo = new MyDataAuthService(new BradezoConfig(properties)).getUCPIDPersonInfo("yessign", signed.getSignedPersonInfoReq(), "0123456789");
		assertEquals(0, personInfo.getGender().getValue().intValue());
		assertEquals(88, personInfo.getCi().length());
		assertNull(personInfo.getRealName());
	}

	@Test
	public void responderErrorStatusGivesItsCode() throws Exception {
		// signed with another user's key: the responder answers invalidSignature
		String signedPersonInfoReq = MyDataClient.signedPersonInfoReq(standIns.pki.user.cert, standIns.pki.userLdap.key, CONSENT, nonce(), MyDataClient.REAL_NAME);
		try {
			new MyDataAuthService().getUCPIDPersonInfo("yessign", signedPersonInfoReq, "0123456789");
			fail();
		} catch (MyDataAuthException e) {
			assertEquals(MyDataAuthException.UCPID_INVALID_SIGNATURE, e.getErrorCode());
		}
	}

	@Test
	public void verifyErrorCarriesTheLibraryCode() throws Exception {
		SignedMyData signed = MyDataClient.sign(standIns.pki.expired, CONSENT, "consent-1", nonce(), MyDataClient.REAL_NAME);
		long now = System.currentTimeMillis();
		try {
			new MyDataAuthService().verifySignedData(signed, now - 60000, now + 60000);
			fail();
		} catch (MyDataAuthException e) {
			assertEquals(MyDataAuthException.SIGN_CERT_HAS_EXPIRED, e.getErrorCode());
			assertEquals(-203, e.getDelfinoErrorCode());
		}
	}

	@Test
	public void serviceKeepsItsConfigurationWhenAnotherFails() throws Exception {
		MyDataAuthService service = new MyDataAuthService();
		try {
			UCPIDManager.getInstance(new BradezoConfig(new Properties())); // no UCPID responder set
			fail();
		} catch (UCPIDException e) {
		}
		SignedMyData signed = MyDataClient.sign(standIns.pki.user, CONSENT, "consent-1", nonce(), MyDataClient.REAL_NAME);
		assertEquals(TestPki.VID_NAME, service.getUCPIDPersonInfo("yessign", signed.getSignedPersonInfoReq(), "0123456789").getRealName());
	}

	@Test
	public void personInfoNeedsASignerFromTheCaStore() throws Exception {
		// no signer; the UCPID key's signer without its certificate; a signer of a CA outside the CA store
		CMSSignedData[] signedPersonInfos = { signedPersonInfo(null, false), signedPersonInfo(standIns.pki.ucpid, false),
				signedPersonInfo(standIns.pki.unknownCaUser, true) };
		for (CMSSignedData signedPersonInfo : signedPersonInfos) {
			try {
				new DefaultUCPIDResponseHandlerImpl(BradezoConfig.getDefaultConfiguration()).verify(signedPersonInfo);
				fail();
			} catch (UCPIDException e) {
			}
		}
		new DefaultUCPIDResponseHandlerImpl(BradezoConfig.getDefaultConfiguration()).verify(signedPersonInfo(standIns.pki.ucpid, true));
	}

	static CMSSignedData signedPersonInfo(Entity signer, boolean withCertificate) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		if (signer != null) {
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", signer.key, signer.cert));
		}
		if (withCertificate) {
			generator.addCertificates(new JcaCertStore(Collections.singletonList(signer.cert)));
		}
		return generator.generate(new CMSProcessableByteArray("person-info".getBytes()), true);
	}

	@Test
	public void failedTransportClosesItsConnection() throws Exception {
		// the responder takes the request and ends its side with no answer
		try (ServerSocket responder = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			FutureTask<Integer> readAfterAnswer = new FutureTask<Integer>(() -> {
				try (Socket socket = responder.accept()) {
					socket.setSoTimeout(20000);
					DataInputStream in = new DataInputStream(socket.getInputStream());
					in.readFully(new byte[in.readInt()]);
					socket.shutdownOutput();
					return in.read();
				}
			});
			new Thread(readAfterAnswer).start();
			try {
				new UCPIDTransportDefaultImpl(UCPIDConfig.getInstance(BradezoConfig.getDefaultConfiguration())).transport("127.0.0.1", responder.getLocalPort(), new byte[] { 1, 2, 3 });
				fail();
			} catch (UCPIDException e) {
				assertEquals(UCPIDException.UCPID_RECEIVE_DATA, e.getErrorCode());
			}
			assertEquals(-1, readAfterAnswer.get().intValue()); // the library closed its end
		}
	}
}
