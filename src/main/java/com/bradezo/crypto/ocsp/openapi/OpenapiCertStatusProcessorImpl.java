/*
 * Looks up a certificate's revocation status through an HTTP open API authorised by an OAuth
 * bearer token. The constructor chooses the Apache-based or the JDK-based HttpClient from the
 * config. getCertStatus obtains a token through oauthRequest on first use and keeps it in a static
 * store shared by all instances, then sends the serial number and issuer type as query parameters.
 * When the service reports a denied or expired token, a new token is fetched and the request is
 * repeated once before the response is parsed into an OcspResponseResult.
 */
package com.bradezo.crypto.ocsp.openapi;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.ocsp.CertStatusProcessor;
import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import com.bradezo.crypto.ocsp.request.openapi.OauthRequest;
import com.bradezo.crypto.ocsp.request.openapi.OcspRequest;
import com.bradezo.crypto.ocsp.response.OcspResponseResult;
import com.bradezo.crypto.ocsp.response.openapi.ErrorCode;
import com.bradezo.crypto.ocsp.response.openapi.ErrorResponse;
import com.bradezo.crypto.ocsp.response.openapi.OauthResponse;
import com.bradezo.crypto.ocsp.response.openapi.OcspResponse;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.crypto.ocsp.transport.openapi.ApacheHttpClient;
import com.bradezo.crypto.ocsp.transport.openapi.DefaultHttpClient;
import com.bradezo.crypto.ocsp.transport.openapi.HttpClient;
import com.bradezo.crypto.ocsp.transport.openapi.HttpRequest;
import com.bradezo.crypto.ocsp.transport.openapi.HttpResponse;
import com.bradezo.util.HttpUtil;

import java.net.HttpURLConnection;
import java.net.UnknownServiceException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenapiCertStatusProcessorImpl extends CertStatusProcessor {

    /**
     * The one-element array lets the static token be replaced in place; a null entry means no
     * token has been fetched since the class was loaded.
     */
    private static final String[] TOKEN_STORE = new String[1];

    private final HttpClient httpClient;


    public OpenapiCertStatusProcessorImpl(OcspConfig _ocspConfig) throws OcspTransportException {
        super(_ocspConfig);
        if(_ocspConfig.isUsingHttpThirdPartyLib()){
            // isUsingHttpThirdPartyLib selects the Apache-based client; otherwise the JDK-based
            // default client is used.
            httpClient = new ApacheHttpClient(_ocspConfig);
        } else {
            httpClient = new DefaultHttpClient(_ocspConfig);
        }
    }

    @Override
    public OcspResponseResult getCertStatus(X509Certificate targetCert) throws OcspException, UnknownServiceException, OcspTransportException {
        if(TOKEN_STORE[0] == null){
            OauthResponse oauthResp = oauthRequest();
            TOKEN_STORE[0] = oauthResp.getAccess_token();
        }

        OcspConfig ocspConfig = this.getOcspConfig();

        // The serial goes out in decimal, and the issuer's O attribute must exactly match a
        // BradezoConfig.CaType constant name, otherwise Enum.valueOf throws
        // IllegalArgumentException, which is not wrapped here.
        String serial_no = CertUtil.getSerialDecimal(targetCert);
        String ca_type = CertUtil.getIssuerEntry(targetCert, "O");

        Map<String, String> header = new HashMap<>();
        header.put(HttpUtil.HEADER_NAME_ACCEPT, "application/json;charset=UTF-8");

        OcspRequest ocspReq = OcspRequest.builder()
                .serial_no(serial_no)
                .ca_type(BradezoConfig.CaType.valueOf(ca_type))
                .build();

        HttpResponse<String> resp = httpClient.get(HttpRequest.builder()
                .headerBearerAuth(TOKEN_STORE[0])
                .header(header)
                .url(ocspConfig.getOpenapiUrl() + "/v1/ocsp/cert-status")
                .query(ocspReq)
                .build());

        // A non-200 body is expected to be an ErrorResponse; if it cannot be parsed, the call
        // fails with UnknownServiceException before any retry.
        if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
            ErrorResponse errResp = null;
            try{
                errResp = ErrorResponse.of(resp.getBody());
            } catch (Exception e){
                throw new UnknownServiceException("error occured while parsing received data >>> " + e.getMessage());
            }

            // Only these two token error codes trigger a refresh, and the request is repeated
            // once; any other error code falls through to the check below.
            if(errResp.getErr_code() == ErrorCode.ACCESS_TOKEN_DENIED || errResp.getErr_code() == ErrorCode.ACCESS_TOKEN_EXPIRATION){ // 토큰 재발급 후 재요청
                OauthResponse oauthResp = oauthRequest();
                TOKEN_STORE[0] = oauthResp.getAccess_token();

                resp = httpClient.get(HttpRequest.builder()
                        .headerBearerAuth(TOKEN_STORE[0])
                        .header(header)
                        .url(ocspConfig.getOpenapiUrl() + "/v1/ocsp/cert-status")
                        .query(ocspReq)
                        .build());
            }
        }

        try {
            // Any failure in this block, including the OcspTransportException raised for a second
            // non-200 status, is caught below and rethrown as UnknownServiceException with only
            // its message kept.
            if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
                ErrorResponse errResp = ErrorResponse.of(resp.getBody());
                throw new OcspTransportException(String.format("response's status code[%d] is not ok. >>> errResp: [%s]", resp.getStatusCode(), errResp));
            }

            OcspResponse ocspResp = OcspResponse.of(resp.getBody());
            return new OcspResponseResult(ocspResp.getStatusInfo());

        } catch (Exception e) {
            throw new UnknownServiceException("error occured while parsing received data. >>> " + e.getMessage());
        }
    }

    @Override
    public List<OcspResponseResult> getCertStatus(X509Certificate[] targetCerts) throws OcspException, UnknownServiceException, OcspTransportException {
        // 미구현: 항상 null 반환
        return null;
    }

    /**
     * Requests a new access token by posting the client secret and server id as a form, with the
     * client id sent as a header; the status code is not inspected, so the body is parsed as an
     * OauthResponse whatever the status.
     */
    private OauthResponse oauthRequest() throws OcspTransportException, OcspException {
        OcspConfig ocspConfig = this.getOcspConfig();

        Map<String, String> header = new HashMap<>();
        header.put(HttpUtil.HEADER_NAME_ACCEPT, "application/json;charset=UTF-8");
        header.put("client_id", ocspConfig.getOpenapiClientId());

        OauthRequest oauthReq = OauthRequest.builder()
                .client_secret(ocspConfig.getOpenapiClientSecret())
                .server_id(ocspConfig.getOpenapiServerId())
                .build();

        HttpResponse<String> resp = httpClient.postForm(HttpRequest.builder()
                .header(header)
                .url(ocspConfig.getOpenapiUrl() + "/oauth/2.0/api/token")
                .body(oauthReq)
                .build());

        OauthResponse oauthResp = OauthResponse.of(resp.getBody());
        return oauthResp;
    }

}
