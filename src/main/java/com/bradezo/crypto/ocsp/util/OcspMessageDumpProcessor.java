/*
 * Builds an indented text dump of OCSP requests and responses, one field per line. The base class
 * holds the shared indentation strings, the status names and the revocation reason names, and it
 * formats the top-level response status itself. Every other step is an abstract hook that takes an
 * Object, which a subclass casts to its own parsed type. Each hook appends to one StringBuffer
 * passed down the call chain, so the order of calls fixes the order of lines in the output.
 */
package com.bradezo.crypto.ocsp.util;

import com.bradezo.crypto.ocsp.OcspException;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;

import java.io.IOException;
import java.security.NoSuchProviderException;

public abstract class OcspMessageDumpProcessor {
    /**
     * Indent units of four spaces each. Deeper levels come from chaining appends: TAB_FOUR then
     * TAB_TWO gives 24 spaces.
     */
    protected static final String TAB = "    ";
    protected static final String TAB_TWO = "        ";
    protected static final String TAB_THREE = "            ";
    protected static final String TAB_FOUR = "                ";

    /**
     * Display names for the response status codes, selected by getReponseStatus.
     */
    protected static final String RESPONSE_STATUS_SUCCESSFUL = "successful";
    protected static final String RESPONSE_STATUS_MALFORMED_REQUEST = "malformedRequest";
    protected static final String RESPONSE_STATUS_INTERNAL_ERROR = "internalError";
    protected static final String RESPONSE_STATUS_TRY_LATER = "tryLater";
    protected static final String RESPONSE_STATUS_SIG_REQUIRED = "sigRequired";
    protected static final String RESPONSE_STATUS_UNAUTHORIZED = "unauthorized";

    /**
     * Indexed directly by the numeric revocation reason code, so each entry's position matters:
     * code 1 maps to "keyCompromise" and code 6 to "certificateHold".
     */
    protected final static String[] reasonString = {
        "unspecified",
        "keyCompromise",
        "cACompromise",
        "affiliationChanged",
        "superseded",
        "cessationOfOperation",
        "certificateHold",
        "unknown",
        "removeFromCRL",
        "privilegeWithdrawn",
        "aACompromise"
    };

    /**
     * Compares the status against the library's constants one at a time. A value matching none of
     * them leaves the result null, and the caller then prints the text "null".
     */
    private static String getReponseStatus(int status) {
        String result = null;
        if (status == OCSPResponseStatus.SUCCESSFUL) {
            result = RESPONSE_STATUS_SUCCESSFUL;
        } else if (status == OCSPResponseStatus.MALFORMED_REQUEST) {
            result = RESPONSE_STATUS_MALFORMED_REQUEST;
        } else if (status == OCSPResponseStatus.INTERNAL_ERROR) {
            result = RESPONSE_STATUS_INTERNAL_ERROR;
        } else if (status == OCSPResponseStatus.TRY_LATER) {
            result = RESPONSE_STATUS_TRY_LATER;
        } else if (status == OCSPResponseStatus.SIG_REQUIRED) {
            result = RESPONSE_STATUS_SIG_REQUIRED;
        } else if (status == OCSPResponseStatus.UNAUTHORIZED) {
            result = RESPONSE_STATUS_UNAUTHORIZED;
        }
        return result;
    }

    /**
     * Writes the heading and then a line holding both the name and the raw integer, e.g. a
     * SUCCESSFUL status (0) prints "status : successful[0]".
     */
    protected static void pareseResponseStatus(OCSPResponse ocspResponse, StringBuffer sb) {
        sb.append(TAB).append("responseStatus").append("\n");
        int responseStatus = ocspResponse.getResponseStatus().getValue().intValue();
        sb.append(TAB_TWO).append("status : " + getReponseStatus(responseStatus) + "[" + responseStatus + "]").append("\n");
    }

    /**
     * The two dump methods are the entry points. The remaining hooks are called from them in
     * nested order, each appending its own section to the buffer passed in.
     */
    protected abstract String dumpOcspResponse(byte[] ocspResponseData);
    public abstract String dumpOcspRequest(byte[] ocspRequestData);

    protected abstract void parseCertId(Object certificateId, StringBuffer sb);
    protected abstract void parseCertStatus(Object certStatus, StringBuffer sb);
    protected abstract void parseRequest(Object req, StringBuffer sb);
    protected abstract void parseRequestExtensions(Object ocspReq, StringBuffer sb);
    protected abstract void parseRequestList(Object ocspReq, StringBuffer sb);
    protected abstract void parseResponderID(Object respId, StringBuffer sb);
    protected abstract void parseResponseBytes(OCSPResponse ocspResponse, StringBuffer sb) throws IOException,
            NoSuchProviderException, OcspException;
    protected abstract void parseBasicOcspResponse(Object basicOcspResp, StringBuffer sb) throws NoSuchProviderException,
            OcspException;
    protected abstract void parseResponseData(Object basicOcspResp, StringBuffer sb);
    protected abstract void parseRevokedStatus(Object revokedStatus, StringBuffer sb);
    protected abstract void parseSingleExtensions(Object singleResp, StringBuffer sb);
    protected abstract void parseSingleResponse(Object singleResp, StringBuffer sb);
    protected abstract void parseTBSRequest(Object ocspReq, StringBuffer sb);

}
