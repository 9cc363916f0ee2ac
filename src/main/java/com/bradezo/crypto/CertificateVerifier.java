/*
 * Wraps one certificate and a BradezoConfig to run three separate checks. isValidVID matches the
 * certificate against an identity number and a random value. isAllowCertificatePolicy runs the
 * configured PolicyChecker. The path-validation methods check the path against the configured CA
 * certificates, with CRL checking as an option. Each method turns the checked failures it catches
 * into CryptoException with a specific code, so callers handle one exception type.
 */
package com.bradezo.crypto;

import com.bradezo.BradezoConfig;
import com.bradezo.util.Base64;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.Set;

public class CertificateVerifier {
	public final static String VID_RANDOM_NAME = "VID_RANDOM";

	private X509Certificate certificate;
	private BradezoConfig config;

	/**
	 * Unwraps Configuration to its BradezoConfig; nothing else from it is kept.
	 */
	public CertificateVerifier(X509Certificate certificate, Configuration config) {
		this(certificate, config.getBradezoConfig());
	}
	/**
	 * 인증서 정책 검증, VID 검증, 경로 검증등을 합니다. 
	 * @param certificate 검증할 대상 인증서 
	 */
	public CertificateVerifier(X509Certificate certificate, BradezoConfig config) {
		this.certificate = certificate;
		this.config = config;
	}

	public boolean isValidVID(String random, String idn) throws CryptoException {
		// idn is checked before random, so if both are empty the IDN code is reported.
		if (idn == null || idn.length() == 0) {
			throw new CryptoException(CryptoException.VID_INVALID_PARAM_IDN_VALUE,
					"idn value is empty.");
		}
		if (random == null || random.length() == 0) {
			throw new CryptoException(CryptoException.VID_INVALID_PARAM_RANDOM_VALUE,
					"random(R) value is empty.");
		}
		try {
			// random arrives as Base64 text and is decoded to raw bytes before VIDChecker sees it.
			return VIDChecker.checkVID(certificate, idn, Base64.decode(random));
		} catch (IOException e) {
			throw new CryptoException(CryptoException.VID_PARSING_ERROR,
					"인증서의 VID 파싱에 문제가 발생했습니다.", e);
		}catch (NoSuchAlgorithmException nae) {
			throw new CryptoException(CryptoException.CRYPTOGRAPHY_ERROR,
					"해당 알고리즘을 발견하지 못했습니다.", nae);
		}	
	}

	public boolean isAllowCertificatePolicy() throws CryptoException {
		PolicyChecker policyChecker = null;
		try {
			// An IllegalStateException here is reported as a problem in the policy OID
			// configuration.
			policyChecker = config.getPolicyChecker();
		} catch (IllegalStateException e) {
			throw new CryptoException(CryptoException.CONFIGURATION_ERROR,
					"there is a problem with policy oid config", e);
		}
		return policyChecker.isAllowCertificate(certificate);
	}

	public PKIXCertPathBuilderResult verifyPathValidationWithResult(boolean checkCRL)
			throws CryptoException {
		try {
			CACerts cacerts = config.getCACerts();
			Set<X509Certificate> setOfCACerts = cacerts
					.getSetOfX509Certificates();
			PKIXCertPathBuilderResult result = PathValidationVerifier
					.verifyCertificate(certificate, setOfCACerts, checkCRL, config);
			return result;
		} catch (PathValidationException e) {
			// The PathValidationException's own code is kept, so codes such as
			// CRL_VALIDATION_CERT_REVOKED reach the caller unchanged; its message is appended here
			// but not in verifyPathValidation.
			throw new CryptoException(e.getErrorCode(),
					"error has occured while verifing cert path.\n"+e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new CryptoException(CryptoException.CONFIGURATION_ERROR,
					"error has occured while getting ca certificates.", e);
		}
	}
	
	/**
	 * Runs the same checks as verifyPathValidationWithResult but drops the builder result;
	 * returning normally means the path is valid.
	 */
	public void verifyPathValidation(boolean checkCRL) throws CryptoException {
		try {
			CACerts cacerts = config.getCACerts();
			Set<X509Certificate> setOfCACerts = cacerts.getSetOfX509Certificates();
			PathValidationVerifier.verifyCertificate(certificate, setOfCACerts,
					checkCRL, config);
			return;
		} catch (PathValidationException e) {
			throw new CryptoException(e.getErrorCode(),
					"error has occured while verifing cert path.", e);
		} catch (IllegalStateException e) {
			throw new CryptoException(CryptoException.CONFIGURATION_ERROR,
					"error has occured while getting ca certificates.", e);
		}
	}	
	
}
