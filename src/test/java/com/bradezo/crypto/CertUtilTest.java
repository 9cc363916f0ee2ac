/*
 * Tests CertUtil's certificate readers on TestPki certificates: subject DN text in the four
 * combinations of its two flags, extended key usages and the HSM marker, null results for a
 * version 1 certificate with no extensions, the default digest choice, and the error for a missing
 * file.
 */
package com.bradezo.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import com.bradezo.provider.jce.provider.BradezoProvider;

import stubs.TestPki;

public class CertUtilTest {

	@Test
	public void subjectDnInFourStyles() throws Exception {
		X509Certificate cert = TestPki.create(new File("target/standins")).user.cert;
		String cn = "홍길동()0001041120240101000001";
		// The second argument selects lower-case attribute names and the third reverses the order
		// so the DN starts at C; (false, false) keeps upper case with CN first.
		assertEquals("CN=" + cn + ",OU=KMB,OU=personal4IB,O=yessign,C=kr", CertUtil.getSubjectDN(cert, false, false));
		assertEquals("C=kr,O=yessign,OU=personal4IB,OU=KMB,CN=" + cn, CertUtil.getSubjectDN(cert, false, true));
		assertEquals("cn=" + cn + ",ou=KMB,ou=personal4IB,o=yessign,c=kr", CertUtil.getSubjectDN(cert, true, false));
		assertEquals("c=kr,o=yessign,ou=personal4IB,ou=KMB,cn=" + cn, CertUtil.getSubjectDN(cert, true, true));
		// other names keep the default style
		assertEquals("CN=Test,O=yessign", new X500Name("CN=Test,O=yessign").toString());
	}

	@Test
	public void extendedKeyUsages() throws Exception {
		TestPki pki = TestPki.create(new File("target/standins"));
		// Key usages come back as dotted OID strings; the OCSP certificate carries only OCSP
		// signing, so isKisaHSM is false for it.
		assertArrayEquals(new String[] { KeyPurposeId.id_kp_OCSPSigning.getId() }, CertUtil.getCertExtKeyUsages(pki.ocsp.cert));
		assertFalse(CertUtil.isKisaHSM(pki.ocsp.cert));
		assertFalse(CertUtil.isKisaHSM(pki.user.cert));
		// Issued with an extended key usage holding the OID that isKisaHSM looks for, so the check
		// turns true.
		X509Certificate hsm = pki.issue("CN=HSM Test,O=yessign,C=kr", pki.user.cert.getPublicKey(),
				TestPki.extendedKeyUsage(false, KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.2.410.200004.10.1.2"))));
		assertTrue(CertUtil.isKisaHSM(hsm));
	}

	@Test
	public void certificateWithoutExtensions() throws Exception {
		TestPki pki = TestPki.create(new File("target/standins"));
		// version 1, signed with RSASSA-PSS (a signature algorithm name the finder does not know)
		X500Name name = new X500Name("CN=Version 1 Test,O=yessign,C=kr");
		// A version 1 certificate cannot carry extensions; 86400000 ms makes it valid for one day
		// from now.
		X509Certificate v1 = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pki.user.cert.getPublicKey())
				.build(new JcaContentSignerBuilder("SHA256withRSAandMGF1").setProvider(new BradezoProvider()).build(pki.ca.key)));
		// Every extension reader returns null rather than an empty value when the extension is
		// absent.
		assertNull(CertUtil.getCertExtKeyUsages(v1));
		assertFalse(CertUtil.isKisaHSM(v1));
		assertNull(CertUtil.getCertificatePolicyOIDs(v1));
		assertNull(CertUtil.getOcspUrl(v1));
		assertNull(CertUtil.getAuthorityInformationAccessLocation(v1));
		assertNull(CertUtil.getKeyUsageNames(v1));
		assertNull(CertUtil.getCpsUri(v1));
		// When the signature algorithm cannot be mapped, decideDigestAlgorithm falls back to
		// SHA-256.
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, CertUtil.decideDigestAlgorithm(v1));
		// a policy without qualifiers
		assertNull(CertUtil.getUserNotice(pki.user.cert));
		// The user certificate has a policy, but with no qualifiers there is no user notice or CPS
		// URI.
		assertNull(CertUtil.getCpsUri(pki.user.cert));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingCertificateFile() throws Exception {
		// A missing path raises FileNotFoundException rather than returning null.
		CertUtil.loadCertificate("target/no-such-cert.der");
	}
}
