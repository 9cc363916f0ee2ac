/*
 * Checks that an end-entity certificate chains to a given set of CA certificates and, on request,
 * checks each certificate in the built chain against its CRLs. verifyCertificate first tests the
 * certificate's validity period and rejects it if it is self-signed. It then splits the CA set
 * into self-signed trust anchors and intermediates and asks the JDK PKIX builder for a path. Each
 * failure is thrown as a PathValidationException carrying a CryptoException error code. The CRL
 * check runs only after a path has been built, through CRLVerifier, using the passed
 * configuration.
 */
package com.bradezo.crypto;

import com.bradezo.BradezoConfig;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CA 인증서 저장소까지 인증서 경로를 검증한다 (PKIX, 폐지 확인은 CRLVerifier 로 따로).
 * 자체 서명된 CA 인증서가 신뢰점이고 나머지는 중간 CA 인증서이다.
 */
public class PathValidationVerifier {

	public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set<X509Certificate> caCerts,
			boolean checkCRL, BradezoConfig bradezoConfig) throws PathValidationException {
		// Validity is checked against the current clock before any path is built, so an expired
		// certificate is reported as EXPIRED_CERTIFICATE_ERROR and never as a build failure.
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new PathValidationException(CryptoException.EXPIRED_CERTIFICATE_ERROR, "The certificate is expired.", e);
		} catch (CertificateNotYetValidException e) {
			throw new PathValidationException(CryptoException.NOT_YET_VALID_CERTIFICATE_ERROR, "The certificate is not yet valid.", e);
		}

		if (isSelfSigned(cert)) {
			throw new PathValidationException(CryptoException.PATH_VALIDATION_IS_SELF_SIGNED_CERT_ERROR, "The certificate is self-signed.");
		}

		// A self-signed CA becomes a TrustAnchor and every other CA becomes an intermediate. If
		// the set holds no self-signed certificate, trustAnchors is empty, PKIXBuilderParameters
		// throws InvalidAlgorithmParameterException, and the result is PATH_VALIDATION_ERROR.
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		List<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
		for (X509Certificate caCert : caCerts) {
			if (isSelfSigned(caCert)) {
				trustAnchors.add(new TrustAnchor(caCert, null));
			} else {
				intermediateCerts.add(caCert);
			}
		}
		// The target certificate goes into the same store as the intermediates because the
		// selector only names it; the builder must find it in a CertStore.
		intermediateCerts.add(cert);

		PKIXCertPathBuilderResult result;
		try {
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(cert);
			PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
			// The PKIX builder's own revocation checking is turned off; revocation is handled only
			// by the optional CRL loop below.
			params.setRevocationEnabled(false);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts)));
			result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
		} catch (CertPathBuilderException e) {
			throw new PathValidationException(CryptoException.PATH_VALIDATION_CERT_PATH_BUILD_ERROR,
					"Could not build a certification path to a trusted CA certificate: " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new PathValidationException(CryptoException.PATH_VALIDATION_ERROR, "Path validation failed: " + e.getMessage(), e);
		}

		if (checkCRL) {
			// The JDK's built path excludes the trust anchor, so CRLs are checked for the target
			// and the intermediates but not for the root.
			for (Certificate pathCert : result.getCertPath().getCertificates()) {
				CRLVerifier.verifyCertificateCRLs((X509Certificate) pathCert, bradezoConfig);
			}
		}
		return result;
	}

	/**
	 * Self-signed means the issuer name equals the subject name and the signature verifies with
	 * the certificate's own key. A matching name whose signature does not verify, such as a
	 * cross-certificate, gives false instead of an error.
	 */
	private static boolean isSelfSigned(X509Certificate cert) throws PathValidationException {
		if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
			return false;
		}
		try {
			cert.verify(cert.getPublicKey());
			return true;
		} catch (SignatureException e) {
			return false;
		} catch (InvalidKeyException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new PathValidationException(CryptoException.PATH_VALIDATION_SELF_SIGNED_CERT_CHECK_ERROR,
					"error has occured while checking whether the certificate is self-signed.", e);
		}
	}
}
