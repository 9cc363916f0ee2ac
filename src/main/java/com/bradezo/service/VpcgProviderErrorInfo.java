/*
 * Holds the provider name, error code, message and raw response that the VPCG simple-auth provider
 * returned for a failure, through read-only getters.
 */
package com.bradezo.service;

import java.io.Serializable;
import java.util.Map;

/**
 * 간편인증 제공자(VPCG)가 돌려준 오류 정보.
 */
public class VpcgProviderErrorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String provider;
	private String code;
	private String message;
	/**
	 * The map is kept as passed, not copied, so Java serialization of this object needs the map
	 * and its values to be serializable.
	 */
	private Map<String, Object> rawResponse;

	public VpcgProviderErrorInfo(String provider, String code, String message, Map<String, Object> rawResponse) {
		this.provider = provider;
		this.code = code;
		this.message = message;
		this.rawResponse = rawResponse;
	}

	public String getProvider() {
		return provider;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Map<String, Object> getRawResponse() {
		return rawResponse;
	}
}
