/*
 * Tests how DelfinoCert classifies certificates from their policies under the default
 * configuration, and how its verify overloads behave with and without a provider name, with the
 * issuer's key and with an unrelated CA key.
 */
package com.bradezo.service;

import static org.junit.Assert.*;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.junit.Test;

import com.bradezo.BradezoConfig;

import stubs.TestPki;

public class DelfinoCertTest {

	@Test
	public void usageAndIssueTargetFromPolicy() throws Exception {
		// Builds the test PKI under target/standins.
		TestPki pki = TestPki.create(new File("target/standins"));
		DelfinoCert general = new DelfinoCert(pki.user.cert, BradezoConfig.getDefaultConfiguration());
		assertEquals(DelfinoCert.CERT_ISSUE_TARGET_PERSONAL, general.getIssueTarget());
		assertEquals(DelfinoCert.CERT_USAGE_GENERAL, general.getCertUsage());
		DelfinoCert special = new DelfinoCert(pki.userLdap.cert, BradezoConfig.getDefaultConfiguration());
		assertEquals(DelfinoCert.CERT_USAGE_SPECIAL, special.getCertUsage());
		DelfinoCert corporation = new DelfinoCert(pki.server.cert, BradezoConfig.getDefaultConfiguration());
		assertEquals(DelfinoCert.CERT_ISSUE_TARGET_CORPORATION, corporation.getIssueTarget());
		// A certificate whose policy the configuration does not list is classed as ETC.
		assertEquals(DelfinoCert.CERT_ISSUE_TARGET_ETC, new DelfinoCert(pki.policyOutside.cert, BradezoConfig.getDefaultConfiguration()).getIssueTarget());
	}

	@Test
	public void signatureFailureIsThrown() throws Exception {
		TestPki pki = TestPki.create(new File("target/standins"));
		DelfinoCert cert = new DelfinoCert(pki.user.cert, BradezoConfig.getDefaultConfiguration());
		// Succeeds silently with the issuing CA's key; no exception means the signature holds.
		cert.verify(pki.ca.cert.getPublicKey());
		cert.verify(pki.ca.cert.getPublicKey(), "SunRsaSign");
		PublicKey other = pki.unknownCa.cert.getPublicKey();
		try {
			// Each overload must throw GeneralSecurityException for a key other than the issuer's.
			cert.verify(other);
			fail();
		} catch (GeneralSecurityException expected) {
		}
		try {
			cert.verify(other, "SunRsaSign");
			fail();
		} catch (GeneralSecurityException expected) {
		}
	}
}
