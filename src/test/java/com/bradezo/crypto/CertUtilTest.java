package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.Test;

import stubs.TestPki;

public class CertUtilTest {

	@Test
	public void subjectDnInFourStyles() throws Exception {
		X509Certificate cert = TestPki.create(new File("target/standins")).user.cert;
		String cn = "홍길동()0001041120240101000001";
		assertEquals("CN=" + cn + ",OU=KMB,OU=personal4IB,O=yessign,C=kr", CertUtil.getSubjectDN(cert, false, false));
		assertEquals("C=kr,O=yessign,OU=personal4IB,OU=KMB,CN=" + cn, CertUtil.getSubjectDN(cert, false, true));
		assertEquals("cn=" + cn + ",ou=KMB,ou=personal4IB,o=yessign,c=kr", CertUtil.getSubjectDN(cert, true, false));
		assertEquals("c=kr,o=yessign,ou=personal4IB,ou=KMB,cn=" + cn, CertUtil.getSubjectDN(cert, true, true));
	}

	@Test
	public void extendedKeyUsages() throws Exception {
		TestPki pki = TestPki.create(new File("target/standins"));
		assertArrayEquals(new String[] { KeyPurposeId.id_kp_OCSPSigning.getId() }, CertUtil.getCertExtKeyUsages(pki.ocsp.cert));
		assertFalse(CertUtil.isKisaHSM(pki.ocsp.cert));
		assertFalse(CertUtil.isKisaHSM(pki.user.cert));
		X509Certificate hsm = pki.issue("CN=HSM Test,O=yessign,C=kr", pki.user.cert.getPublicKey(),
				TestPki.extendedKeyUsage(false, KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.2.410.200004.10.1.2"))));
		assertTrue(CertUtil.isKisaHSM(hsm));
	}
}
