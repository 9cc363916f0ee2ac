package com.bradezo.crypto.ocsp.util;

import com.bradezo.crypto.ocsp.OcspException;
import org.bouncycastle.asn1.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.NoSuchProviderException;

public abstract class OcspMessageDumpProcessor {
    protected static final String TAB = "    ";
    protected static final String TAB_TWO = "        ";
    protected static final String TAB_THREE = "            ";
    protected static final String TAB_FOUR = "                ";

    protected static final String RESPONSE_STATUS_SUCCESSFUL = "successful";
    protected static final String RESPONSE_STATUS_MALFORMED_REQUEST = "malformedRequest";
    protected static final String RESPONSE_STATUS_INTERNAL_ERROR = "internalError";
    protected static final String RESPONSE_STATUS_TRY_LATER = "tryLater";
    protected static final String RESPONSE_STATUS_SIG_REQUIRED = "sigRequired";
    protected static final String RESPONSE_STATUS_UNAUTHORIZED = "unauthorized";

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

    private static String getReponseStatus(int status) {
        String result = null;
        if (status == 0) {
            result = RESPONSE_STATUS_SUCCESSFUL;
        } else if (status == 1) {
            result = RESPONSE_STATUS_MALFORMED_REQUEST;
        } else if (status == 2) {
            result = RESPONSE_STATUS_INTERNAL_ERROR;
        } else if (status == 3) {
            result = RESPONSE_STATUS_TRY_LATER;
        } else if (status == 5) {
            result = RESPONSE_STATUS_SIG_REQUIRED;
        } else if (status == 6) {
            result = RESPONSE_STATUS_UNAUTHORIZED;
        }
        return result;
    }

    protected static void pareseResponseStatus(OCSPResponse ocspResponse, StringBuffer sb) {
        sb.append(TAB).append("responseStatus").append("\n");
        int responseStatus = ocspResponse.getResponseStatus().getValue().intValue();
        sb.append(TAB_TWO).append("status : " + getReponseStatus(responseStatus) + "[" + responseStatus + "]").append("\n");
    }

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
