/*
 * Turns a JSON error reply into an object holding its transaction id, numeric code and message.
 * Both static of factories end in the JSONObject one, and the private constructor leaves them as
 * the only way to create an instance outside the class. A missing key or a value of the wrong kind
 * makes org.json throw JSONException, so a half-filled object is never returned.
 */
package com.bradezo.crypto.ocsp.response.openapi;

import org.json.JSONObject;

public class ErrorResponse {
	
	private String api_tran_id;
	private int    err_code;
	private String err_msg;
	
	public static ErrorResponse of(JSONObject jsonObj) {
		ErrorResponse errResp = new ErrorResponse();
		
		errResp.setApi_tran_id(jsonObj.getString("api_tran_id"));
		errResp.setErr_code   (jsonObj.getInt   ("err_code"));
		errResp.setErr_msg    (jsonObj.getString("err_msg"));
		
		return errResp;
	}
	
	/**
	 * The text is parsed first, so malformed JSON fails in the JSONObject constructor before any
	 * field is read.
	 */
	public static ErrorResponse of(String body) {
		return of(new JSONObject(body));
	}
	
	public String getApi_tran_id() {
		return api_tran_id;
	}
	public int getErr_code() {
		return err_code;
	}
	public String getErr_msg() {
		return err_msg;
	}
	public void setApi_tran_id(String api_tran_id) {
		this.api_tran_id = api_tran_id;
	}
	public void setErr_code(int err_code) {
		this.err_code = err_code;
	}
	public void setErr_msg(String err_msg) {
		this.err_msg = err_msg;
	}

	private ErrorResponse() {
	}

	@Override
	public String toString() {
		return "ErrorResponse(api_tran_id=" + this.getApi_tran_id() + ", err_code=" + this.getErr_code() + ", err_msg="
				+ this.getErr_msg() + ")";
	}

	
	
}
