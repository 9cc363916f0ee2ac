/*
 * Decides whether an OCSP responder certificate can be accepted, returning true or throwing
 * OcspException. The public check first asks the private helper whether the id-pkix-ocsp-nocheck
 * extension is present; if it is, only the validity period is checked against the current time.
 * Otherwise, when the config requests a CRL check, it reads the certificate's CRL distribution
 * points, fetches a CRL through CrlFetchManager (optionally through a proxy named in BradezoConfig
 * properties) and checks revocation before the validity period. With CRL checking off, or with no
 * distribution points, only the validity period is checked.
 */
package com.bradezo.crypto.ocsp.ext;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CRLVerifier;
import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.CrlFetchManager;
import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Ocsp 응답자 인증서 검증
 */
public class OcspResponderCheck {

    /**
     * OSCP 응답자 인증서가 유효한지 검증
     * @throws OcspException
     */
    public static boolean validateOcspResponderCert(X509Certificate ocspResponderCert, OcspConfig ocspConfig) throws OcspException {

        // Stays false only when the fetched CRL lists the certificate as revoked or the
        // distribution point list is empty; every other path either sets it true or throws.
        boolean validity = false;

        boolean includeOcspNocheckExtension = false;

        try {

            // Any exception from the helper, including encoding or IO failures, is rethrown with
            // the NO_CHECK_PARSING_ERROR code and only its message kept.
            includeOcspNocheckExtension = includeOcspNocheckExtension(ocspResponderCert);

        } catch (Exception e2) {
            throw new OcspException(OcspException.NO_CHECK_PARSING_ERROR, "errror has occured while parsing nocheck extension of ocsp responder certificate. \n" + e2.getMessage());
        }

        if (includeOcspNocheckExtension) {
            try {
                // checkValidity throws when the current time is before notBefore or after
                // notAfter, which is reported as OCSP_RESPONDER_CERT_IS_NOT_VALID.
                ocspResponderCert.checkValidity(new Date());

                validity = true;
            } catch (Exception e) {
                throw new OcspException(OcspException.OCSP_RESPONDER_CERT_IS_NOT_VALID, "ocsp responder certficate is not valid(expired or not yet valid).", e);
            }
        } else if (ocspConfig.isOcspResponderCertCrlCheck()) {

            //OCSP 응답자 인증서 CRL 검증

            BradezoConfig bradezoConfig = ocspConfig.getBradezoConfig();

            List<String> crlDpGroup = null;

            try {
                // A null result leads to the validity-only branch below, while an empty list skips
                // the loop and returns false.
                crlDpGroup = CRLVerifier.getCrlDistributionPoints(ocspResponderCert);
            } catch (Exception e1) {
                throw new OcspException(OcspException.GET_OCSP_RESPONDER_CERT_CRL_DP_FAIL, "errror has occured while getting crl distribution points of ocsp responder certificate. \n" + e1.getMessage());
            }

            if (crlDpGroup != null) {

                CrlFetchManager crlFetchManager = null;
                // Without a BradezoConfig the manager is built with its no-argument constructor.
                if (bradezoConfig == null) {
                    crlFetchManager = new CrlFetchManager();
                } else {
                    crlFetchManager = new CrlFetchManager(bradezoConfig);
                }

                // 첫 번째 배포지점의 CRL 만 검사
                for (String crlDp : crlDpGroup) {
                    X509CRL crl = null;

                    try {

                        // A proxy is used only when a BradezoConfig exists and its crl.use.proxy
                        // property is "true" in any letter case, since Boolean.valueOf ignores
                        // case; the proxy URL comes from crl.proxy.url.
                        boolean crlUseProxy = bradezoConfig != null
                                && Boolean.valueOf(bradezoConfig.getProperty("crl.use.proxy", "false"));
                        if(crlUseProxy){
                            String proxyUrl = bradezoConfig.getProperty("crl.proxy.url");
                            crl = crlFetchManager.getCRL(crlDp, proxyUrl);
                        } else {
                            crl = crlFetchManager.getCRL(crlDp);
                        }
                    } catch (CrlFetchException e) {
                        throw new OcspException(OcspException.GET_RESPONDER_CERT_CRL_FAIL, "errror has occured while getting crl of ocsp responder certificate.\n" + e.getMessage());
                    }

                    // Both branches leave the loop, so with distribution points [A, B] only A's
                    // CRL is consulted; a revoked certificate exits with validity still false
                    // rather than throwing.
                    if (crl.isRevoked(ocspResponderCert)) {
                        break;
                    } else {
                        try {
                            ocspResponderCert.checkValidity(new Date());

                            validity = true;
                        } catch (Exception e) {
                            throw new OcspException(OcspException.OCSP_RESPONDER_CERT_IS_NOT_VALID, "ocsp responder certficate is not valid(expired or not yet valid).", e);
                        }
                        break;
                    }
                }
            } else {

                //CRL 검증 불가능한 경우에도 인증서 만료시간 검사

                try {
                    // The validity period is still enforced even though revocation cannot be
                    // checked.
                    ocspResponderCert.checkValidity(new Date());

                    validity = true;
                } catch (Exception e) {
                    throw new OcspException(OcspException.OCSP_RESPONDER_CERT_IS_NOT_VALID, "ocsp responder certficate is not valid(expired or not yet valid).", e);
                }
            }

        } else {

            try {
                // CRL checking is disabled in the config, so only the validity period decides the
                // result.
                ocspResponderCert.checkValidity(new Date());

                validity = true;
            } catch (Exception e) {
                throw new OcspException(OcspException.OCSP_RESPONDER_CERT_IS_NOT_VALID, "ocsp responder certficate is not valid(expired or not yet valid).", e);
            }
        }

        return validity;

    }

    /**
     * ocsp_nocheck 확장영역 여부 조회
     *
     * @throws CertificateEncodingException
     * @throws IOException
     */
    private static final boolean includeOcspNocheckExtension(X509Certificate ocspResponderCert) throws CertificateEncodingException, IOException {
        boolean include = false;

        // Only non-critical extensions are scanned, so a nocheck extension marked critical is not
        // found and the helper returns false.
        Set<String> nonCriticalExtensionOidGroup = ocspResponderCert.getNonCriticalExtensionOIDs();
        for(String nonCriticalExtesionOid : nonCriticalExtensionOidGroup){
            if(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId().equalsIgnoreCase(nonCriticalExtesionOid)){
                byte[] extValue = ocspResponderCert.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId());

                // 확장값이 null 인 경우에만 포함된 것으로 판단
                if(extValue == null){
                    include = true;
                }

                // The scan stops at the first matching OID.
                break;
            }
        }

        return include;
    }
}
