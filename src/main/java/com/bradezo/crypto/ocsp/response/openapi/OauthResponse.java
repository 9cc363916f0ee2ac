/*
 * Turns a JSON token reply into an object with six fields: access token, token type, lifetime,
 * scope, transaction id and server id. The String factory parses the body and hands it to the
 * JSONObject factory, which reads every field by its exact key. All six keys are required:
 * org.json throws JSONException on the first one that is missing or has the wrong kind, and no
 * object is returned. The private constructor leaves the factories as the only way to build one
 * outside the class; the setters can still change fields later.
 */
package com.bradezo.crypto.ocsp.response.openapi;

import org.json.JSONObject;

public class OauthResponse {
	
	private String access_token;
	private String token_type;
	private Long   expires_in;
	private String scope;
	private String api_tran_id;
	private String server_id;
	
	public static OauthResponse of(JSONObject jsonObj) {
		OauthResponse oauthResp = new OauthResponse();
		
		oauthResp.setAccess_token(jsonObj.getString("access_token"));
		oauthResp.setToken_type  (jsonObj.getString("token_type"));
		// getLong yields a primitive long that is boxed into the Long field, so a parsed object
		// never has a null expires_in; only setExpires_in can set null.
		oauthResp.setExpires_in  (jsonObj.getLong  ("expires_in"));
		oauthResp.setScope       (jsonObj.getString("scope"));
		oauthResp.setApi_tran_id (jsonObj.getString("api_tran_id"));
		oauthResp.setServer_id   (jsonObj.getString("server_id"));
		
		return oauthResp;
	}
	
	/**
	 * Malformed JSON fails in the JSONObject constructor before any field is read.
	 */
	public static OauthResponse of(String body) {
		return of(new JSONObject(body));
	}
	
	public String getAccess_token() {
		return access_token;
	}
	public String getToken_type() {
		return token_type;
	}
	public Long getExpires_in() {
		return expires_in;
	}
	public String getScope() {
		return scope;
	}
	public String getApi_tran_id() {
		return api_tran_id;
	}
	public String getServer_id() {
		return server_id;
	}
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	public void setToken_type(String token_type) {
		this.token_type = token_type;
	}
	public void setExpires_in(Long expires_in) {
		this.expires_in = expires_in;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public void setApi_tran_id(String api_tran_id) {
		this.api_tran_id = api_tran_id;
	}
	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	
	private OauthResponse() {
	}

	/**
	 * The text includes the access_token value in full, so anything that logs this object also
	 * logs the token.
	 */
	@Override
	public String toString() {
		return "OauthResponse(access_token=" + this.getAccess_token() + ", token_type=" + this.getToken_type()
				+ ", expires_in=" + this.getExpires_in() + ", scope=" + this.getScope() + ", api_tran_id="
				+ this.getApi_tran_id() + ", server_id=" + this.getServer_id() + ")";
	}

	
	
}
