/*
 * Static OCSP helpers. One checks that a responder certificate's extended key usage includes OCSP
 * signing; the other two produce text dumps of encoded requests and responses by delegating to a
 * single shared dump processor.
 */
package com.bradezo.crypto.ocsp.util;

import com.bradezo.crypto.ocsp.OcspException;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class OcspUtil {
    /**
     * The implementation keeps no fields of its own, so one instance serves every call.
     */
    private static OcspMessageDumpProcessor OCSP_MESSAGE_DUMP_PROCESSOR = new OcspMessageDumpProcessorImpl();

    /**
     * Either returns true or throws; it never returns false. A parse failure raises
     * RESPONDER_CERT_PARSING_FAIL. A missing or empty extended key usage list, or one without OCSP
     * signing, raises RESPONDER_IS_NOT_UNAUTHORIZED.
     */
    public static boolean isForOcspResponderCert(X509Certificate ocspResponderCert) throws OcspException {
        boolean trustableResponderCert = false;

        List<String> extKeyUsageList = null;
        try {
            extKeyUsageList = ocspResponderCert.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            throw new OcspException(OcspException.RESPONDER_CERT_PARSING_FAIL, "error has occured while parsing responder certificate.", e);
        }

        if (extKeyUsageList == null || extKeyUsageList.size() == 0)
            throw new OcspException(OcspException.RESPONDER_IS_NOT_UNAUTHORIZED, "responder cert is not unauthorized(no extended key usage).");

        for (String extKeyUsage : extKeyUsageList) {
            // Compares dotted OID strings case-insensitively and stops at the first match.
            if (KeyPurposeId.id_kp_OCSPSigning.getId().equalsIgnoreCase(extKeyUsage)) {
                trustableResponderCert = true;
                break;
            }
        }

        if (!trustableResponderCert)
            throw new OcspException(OcspException.RESPONDER_IS_NOT_UNAUTHORIZED, "responder cert is not unauthorized(extended key usage).");
        else
            return trustableResponderCert;
    }

    public static String dumpOcspRequest(byte[] ocspRequestData) {
        return OCSP_MESSAGE_DUMP_PROCESSOR.dumpOcspRequest(ocspRequestData);
    }

    public static String dumpOcspResponse(byte[] ocspResponseData) {
        // dumpOcspResponse is protected in the processor but can be called here because both
        // classes share a package.
        return OCSP_MESSAGE_DUMP_PROCESSOR.dumpOcspResponse(ocspResponseData);
    }
}
