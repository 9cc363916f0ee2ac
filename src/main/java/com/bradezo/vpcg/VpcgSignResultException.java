/*
 * Checked exception carrying an error code, message, optional provider and optional raw response,
 * the same four fields NaverController puts in its error maps under code, message, provider and
 * rawResponse. The string constants are error codes meant for errorCode. The JSONObject
 * constructor reads those four keys, so an error object received as JSON can be raised as this
 * exception.
 */
package com.bradezo.vpcg;

import java.util.Map;

import org.json.JSONObject;

public class VpcgSignResultException extends Exception {
    public static final String Invalid_GetSignResult_Input = "invalid_getSignedResultInput";
    public static final String Invalid_txId = "invalid_txId";
    public static final String Invalid_signType = "invalid_signType";
    public static final String Invalid_provider = "invalid_provider";
    public static final String Network_error = "network_error";
    public static final String Decrypt_error = "Decrypt_error";
    public static final String Encrypt_error = "Encrypt_error";
    public static final String Error_status_response = "error_status_response";
    public static final String Invalid_Request = "invalid_Request";
    public static final String Invalid_Error_Json_Response = "invalid_Error_Json_Response";
    public static final String Error_verifyCi = "Error_verifyCi";
    public static final String Fail_deregister = "Fail_deregister";
    public static final String Invalid_Json_Response = "invalid_Json_Response";

    /**
     * Holds the same text the superclass returns from getMessage, since every constructor passes
     * errorMessage to super.
     */
    private String errorCode;
    private String errorMessage;
    private String provider;
    private Map<String, Object> rawResponse;

    /**
     * Leaves provider and rawResponse null.
     */
    public VpcgSignResultException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public VpcgSignResultException(String errorCode, String errorMessage, Throwable e) {
        super(errorMessage, e);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.provider = provider;
        this.rawResponse = rawResponse;
    }

    public VpcgSignResultException(String errorCode, String errorMessage, String provider, Map<String, Object> rawResponse) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.provider = provider;
        this.rawResponse = rawResponse;
    }

    public VpcgSignResultException(String errorCode, String errorMessage, String provider, Map<String, Object> rawResponse, Throwable e) {
        super(errorMessage, e);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.provider = provider;
        this.rawResponse = rawResponse;
    }

    /**
     * Missing keys become null through optString's default, and a missing or non-object
     * rawResponse becomes a null map through toMap.
     */
    public VpcgSignResultException(JSONObject error) {
        this(error.optString("code", null),
                error.optString("message", null),
                error.optString("provider", null),
                toMap(error.optJSONObject("rawResponse")));
    }

    /**
     * JSONObject.toMap converts nested objects and arrays into Maps and Lists recursively.
     */
    private static Map<String, Object> toMap(JSONObject jsonObject) {
        return jsonObject == null ? null : jsonObject.toMap();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, Object> getRawResponse() {
        return rawResponse;
    }

    public String getProvider() {
        return provider;
    }
}
