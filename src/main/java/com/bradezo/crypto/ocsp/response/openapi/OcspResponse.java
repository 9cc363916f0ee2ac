/*
 * Reads a JSON status reply into a transaction id and a status value from the private enum. It
 * then maps that value onto the shared CertStatusInfo type through getStatusInfo. The String
 * factory parses the body and passes it to the JSONObject factory, which needs both keys to be
 * present.
 */
package com.bradezo.crypto.ocsp.response.openapi;

import com.bradezo.crypto.ocsp.response.CertStatusInfo;

import org.json.JSONObject;

public class OcspResponse {
	
	private String api_tran_id;
	private OpenapiCertStatus status;
	
	public static OcspResponse of(JSONObject jsonObj) {
		OcspResponse ocspResp = new OcspResponse();
		
		ocspResp.setApi_tran_id(jsonObj.getString("api_tran_id"));
		// getEnum matches the text to a constant name exactly, case included, so "valid" is
		// accepted and "VALID" makes org.json throw JSONException.
		ocspResp.setStatus(jsonObj.getEnum(OpenapiCertStatus.class, "status"));
		
		return ocspResp;
	}
	
	public static OcspResponse of(String body) {
		return of(new JSONObject(body));
	}
	
	/**
	 * Maps valid to GOOD, revoked to REVOKED and unknown to UNKNOWN. NO_STATUS is the fallback for
	 * any constant not listed, and a null status makes the switch throw NullPointerException.
	 */
	public CertStatusInfo getStatusInfo() {
		switch(status) {
		case valid:
			return CertStatusInfo.GOOD;
		case revoked:
			return CertStatusInfo.REVOKED;
		case unknown:
			return CertStatusInfo.UNKNOWN;
		default:
			return CertStatusInfo.NO_STATUS;
		}
	}
	
	private enum OpenapiCertStatus {
		valid, revoked, unknown;
	}

	public String getApi_tran_id() {
		return api_tran_id;
	}

	public OpenapiCertStatus getStatus() {
		return status;
	}

	public void setApi_tran_id(String api_tran_id) {
		this.api_tran_id = api_tran_id;
	}

	public void setStatus(OpenapiCertStatus status) {
		this.status = status;
	}
	
	private OcspResponse() {
	}

	@Override
	public String toString() {
		return "OcspResponse(api_tran_id=" + this.getApi_tran_id() + ", status=" + this.getStatus() + ")";
	}

	
	
}
