/*
 * Supplies signed-data fields (user confirm format, cert store media type, signed parameters,
 * nonces) to a verification result handler. For a third-party provider each getter delegates to
 * the PKCS7 verifier. When the provider is empty or is the pki provider, each getter parses the
 * signed raw data as a JSON object on every call and reads fields from it by key. The constructors
 * fix that choice once, through forThirdParthProvider.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.pkcs7.PKCS7VerifyIF;
import com.bradezo.crypto.pkcs7.SignedDataProvider;
import com.bradezo.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User confirm format이 Json인 경우
 *
 */
public class SignVerifierResultHandlerJson extends SignVerifierResultHandler {
	/**
	 * True by default. Both constructors set it false when getProvider() is empty or equals the
	 * pki provider string, which switches every getter from delegating to the verifier to parsing
	 * the JSON raw data itself.
	 */
	private boolean forThirdParthProvider = true;

	public SignVerifierResultHandlerJson(PKCS7VerifyIF pkcs7Verifier) {
		super(pkcs7Verifier);
		// getProvider() is read only after super(...) has run, and an empty provider is treated
		// the same as the pki provider.
		if (StringUtils.isEmpty(getProvider()) || getProvider().equals(SignedDataProvider.pki.getSignedDataProvider())) {
			forThirdParthProvider = false;
		}
	}
	public SignVerifierResultHandlerJson(PKCS7VerifyIF pkcs7Verifier, BradezoConfig bradezoConfig) {
		super(pkcs7Verifier, bradezoConfig);
		if (StringUtils.isEmpty(getProvider()) || getProvider().equals(SignedDataProvider.pki.getSignedDataProvider())) {
			forThirdParthProvider = false;
		}
	}
	
	@Override
	protected String getOriginSignedRawData() {
		// In JSON mode the origin data is the signed raw data itself, so every JSON getter below
		// parses the output of getSignedRawData().
		if (!forThirdParthProvider) {
			return getSignedRawData();
		}
		return super.getOriginSignedRawData();
	}

	@Override
	protected String getCertStoreMediaType() {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getCertStoreMediaType();
		}

		// Empty or null raw data yields null instead of a parse error, and a missing key also
		// yields null.
		if (StringUtils.isEmpty(getOriginSignedRawData())) {
			return null;
		}
		JSONObject jObj = new JSONObject(getOriginSignedRawData());
		if (!jObj.has(KEY_NAME_CERT_STORE_MEDIA_TYPE)) {
			return null;
		}
		return jObj.getString(KEY_NAME_CERT_STORE_MEDIA_TYPE);
	}
	
	// returns null if there is no user confirm format
	@Override
	protected String getUserConfirmFormat() throws CryptoException {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getUserConfirmFormatRawData();
		}
		
		if (StringUtils.isEmpty(getOriginSignedRawData())) {
			return null;
		}
		JSONObject jObj = new JSONObject(getOriginSignedRawData());
		if (!jObj.has(KEY_NAME_USER_CONFIRM_FORMAT)) {
			return null;
		}
		return jObj.getString(KEY_NAME_USER_CONFIRM_FORMAT);
	}

	// returns null if there is no user confirm format
	@Override
	protected String getUserConfirmFormatRawData() throws CryptoException {
		// Returns the same value as getUserConfirmFormat(), including null when the key is absent.
		return this.getUserConfirmFormat();
	}
	
	// Object[] 타입이 String인 경우
	@Override
	protected Map<String, ?> getSignedParameterMap() {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getSignedParameterMap();
		}
		Map<String, String[]> resultMap = new LinkedHashMap<>();
		if (StringUtils.isEmpty(getOriginSignedRawData())) {
			return null;
		}
		JSONObject jObj = new JSONObject(getOriginSignedRawData());
		// Each top-level key maps to a String[] built by toStringArray, and the LinkedHashMap
		// keeps the order in which keySet() returned the keys; for {"a":"x","b":[1,2]} the map
		// holds a->{"x"} and b->{"1","2"}.
		List<String> keyList = new ArrayList<String>(jObj.keySet());
		for (String key : keyList) {
			resultMap.put(key, toStringArray(jObj.get(key)));
		}
		return resultMap;
	}
	
	@Override
	protected Enumeration<String> getSignedParameterNames() {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getSignedParameterNames();
		}
		if (StringUtils.isEmpty(getOriginSignedRawData())) {
			return null;
		}
		JSONObject jObj = new JSONObject(getOriginSignedRawData());
		// The enumeration covers the key set of a freshly parsed object, so it is unaffected by
		// later calls.
		return Collections.enumeration(jObj.keySet());
	}
	
	@Override
	protected String getSignedParameter(String key) {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getSignedParameter(key);
		}
		// Only the first value is returned: an array ["a","b"] yields "a", while an empty array or
		// a missing key yields null.
		String[] values = this.getSignedParameterValues(key);
		if (values == null || values.length == 0) {
			return null;
		}
		return values[0];
	}
	
	@Override
	protected String[] getSignedParameterValues(String name) {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getSignedParameterValues(name);
		}
		if (StringUtils.isEmpty(getOriginSignedRawData())) {
			return null;
		}
		JSONObject jObj = new JSONObject(getOriginSignedRawData());
		// opt returns null only for an absent key. A JSON null value is JSONObject.NULL, which
		// falls through to the last branch and gives the string "null".
		Object obj = jObj.opt(name);
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			return new String[] { (String)obj };
		} else if (obj instanceof Number) {
			return new String[] { obj.toString() };
		} else if (obj instanceof Boolean) {
			return new String[] { obj.toString() };
		} else if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray)obj;
			String[] values = new String[array.length()];
			// Elements of any type become strings, one per slot, so [1,true,"x"] becomes
			// {"1","true","x"}, and a nested object or array becomes its JSON text.
			for (int i=0; i< array.length(); i++) {
				Object value = array.get(i);
				values[i] = value instanceof String ? (String)value : value.toString();
			}
			return values;
		}
		return new String[] { obj.toString() };
	}
	
	// DELFINO nonce;
	@Override
	protected String getDelfinoNonce() throws CryptoException {
		if (forThirdParthProvider) {
			return pkcs7Verifier.getDelfinoNonce();
		}
		if (StringUtils.isEmpty(getOriginSignedRawData())) {
			return null;
		}
		JSONObject jObj = new JSONObject(getOriginSignedRawData());
		if (jObj.has(KEY_NAME_DELFINO_NONCE)) {
			return jObj.getString(KEY_NAME_DELFINO_NONCE);
		}
		return null;
	}
	
	/**
	 * Applies the same conversion as getSignedParameterValues to a value already read, so the
	 * parameter map and the single-name lookup agree.
	 */
	private final static String[] toStringArray(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			return new String[] { (String)obj };
		} else if (obj instanceof Number) {
			return new String[] { obj.toString() };
		} else if (obj instanceof Boolean) {
			return new String[] { obj.toString() };
		} else if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray)obj;
			String[] values = new String[array.length()];
			for (int i=0; i< array.length(); i++) {
				Object value = array.get(i);
				values[i] = value instanceof String ? (String)value : value.toString();
			}
			return values;
		}
		return new String[] { obj.toString() };
	}
	
	@Override
	protected String getNonce(String nonceKeyName) throws CryptoException {
		String nonce = null;
		if (forThirdParthProvider) {
			nonce = pkcs7Verifier.getNonce(nonceKeyName);
		} else {
			// The KEY_NAME_DELFINO_NONCE parameter takes priority: if both it and nonceKeyName are
			// present, its value wins. nonceKeyName is consulted only when that value is empty,
			// and an empty value there also becomes null.
			String defaultDelfinoNonceValue = getSignedParameter(KEY_NAME_DELFINO_NONCE);
			if (StringUtils.isEmpty(defaultDelfinoNonceValue)) {
				String paramNonceValue = getSignedParameter(nonceKeyName);
				nonce = StringUtils.isEmpty(paramNonceValue) ? null : paramNonceValue;
			} else {
				nonce = defaultDelfinoNonceValue;
			}
		}
		return nonce;
	}
	
}
