/*
 * Answers the same lookups on signed data held as JSON object text. Nothing is parsed up front:
 * each accessor returns null for null or empty raw data, otherwise builds a fresh JSONObject from
 * the text and reads keys from it. Values become string arrays, a JSONArray giving one string per
 * element and other values their string form. Only the cleaned user confirm format map is cached.
 */
package com.bradezo.crypto;

import com.bradezo.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PKCS7SignedContentHandlerJson extends PKCS7SignedContentHandler {
	private String signedRawData;
	private HashMap<String, String[]> userConfirmFormatMap;
	private String encoding;

	@Override
	public String getSignedRawData() {
		return signedRawData;
	}

	public PKCS7SignedContentHandlerJson(String signedRawData, String encoding) {
		this.signedRawData = signedRawData;
		this.encoding = encoding;
	}

	@Override
	public String getOriginSignedRawData() {
		// Unlike the query-string handler, nothing is cut off; the raw JSON text is returned
		// unchanged.
		return getSignedRawData();
	}

	@Override
	public String getCertStoreMediaType() {
		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		if(jObj.has(KEY_NAME_CERT_STORE_MEDIA_TYPE)) {
			return jObj.getString(KEY_NAME_CERT_STORE_MEDIA_TYPE);
		}
		return null;
	}



	@Override
	public String getUserConfirmFormatRawData() throws CryptoException {
		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		if(jObj.has(KEY_NAME_USER_CONFIRM_FORMAT)) {
			return jObj.getString(KEY_NAME_USER_CONFIRM_FORMAT);
		}
		return null;
	}

	@Override
	public Map<String, ?> getSignedParameterMap() {
		// Entries follow the iteration order of the JSONObject's key set, each value converted by
		// toStringArray.
		Map<String, String[]> resultMap = new LinkedHashMap<String, String[]>();

		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		List<String> keyList = new ArrayList<String>(jObj.keySet());
		for (String key : keyList) {
			resultMap.put(key, toStringArray(jObj.get(key)));
		}

		return resultMap;
	}

	@Override
	public Enumeration<String> getSignedParameterNames() {
		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		return Collections.enumeration(jObj.keySet());
	}

	@Override
	public String getSignedParameter(String key) {
		String[] values = getSignedParameterValues(key);

		// A JSONArray with no elements gives an empty array, reported as null just like a missing
		// key.
		if (values == null || values.length == 0)
			return null;

		return values[0];
	}

	@Override
	public String[] getSignedParameterValues(String name) {
		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		// opt gives null for a missing key, while a JSON null is JSONObject.NULL and reaches the
		// last branch, yielding the string "null".
		Object obj = jObj.opt(name);

		if(obj == null) {
			return null;
		} else if(obj instanceof String) {
			return new String[] {(String)obj};
		} else if(obj instanceof Number) {
			return new String[] {obj.toString()};
		} else if(obj instanceof Boolean) {
			return new String[] {obj.toString()};
		} else if(obj instanceof JSONArray) {
			JSONArray array = (JSONArray)obj;
			String[] values = new String[array.length()];
			for(int i = 0; i < array.length(); i++) {
				Object value = array.get(i);
				// Non-string elements use toString, so 3 becomes "3" and a nested object its JSON
				// text.
				values[i] = value instanceof String ? (String)value : value.toString();
			}
			return values;
		} else {
			return new String[] {obj.toString()};
		}
	}

	@Override
	public String getNonce(String nonceKeyName) {

		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());

		String keyName = null;

		// __DELFINO_NONCE takes precedence over nonceKeyName
		if(jObj.has(KEY_NAME_DELFINO_NONCE)) {
			keyName = KEY_NAME_DELFINO_NONCE;
		} else if(jObj.has(nonceKeyName)) {
			keyName = nonceKeyName;
		} else {
			// Neither key present means no nonce, returned as null.
			return null;
		}

		return jObj.getString(keyName);
	}

	@Override
	public HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException {
		// Only the success path fills the cache; an empty payload (null) or a missing key (new
		// empty map) is recomputed on every call.
		if (userConfirmFormatMap == null) {

			if (StringUtils.isEmpty(signedRawData)) {
				return null;
			}

			JSONObject jObj = new JSONObject(getSignedRawData());
			if(!jObj.has(KEY_NAME_USER_CONFIRM_FORMAT)) {
				return new HashMap<String, String[]>();
			}

			// The value is parsed as its own "name=value&..." string and emptied names are
			// dropped, e.g. "a=&b=1" caches only b.
			String userConfirmFormatValue = jObj.getString(KEY_NAME_USER_CONFIRM_FORMAT);
			userConfirmFormatMap = parseUserConfirmFormat(userConfirmFormatValue, encoding);
			userConfirmFormatMap = cleanUserConfirmFormatMap(userConfirmFormatMap);
		}

		return userConfirmFormatMap;
	}

	@Override
	public String getDelfinoNonce() throws CryptoException {
		if (StringUtils.isEmpty(signedRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		if(jObj.has(KEY_NAME_DELFINO_NONCE)) {
			return jObj.getString(KEY_NAME_DELFINO_NONCE);
		}
		return null;
	}


	/**
	 * Same conversion as getSignedParameterValues, applied to every key when the whole parameter
	 * map is built.
	 */
	private static final String[] toStringArray(Object obj) {
		if(obj == null) {
			return null;
		} else if(obj instanceof String) {
			return new String[] {(String)obj};
		} else if(obj instanceof Number) {
			return new String[] {obj.toString()};
		} else if(obj instanceof Boolean) {
			return new String[] {obj.toString()};
		} else if(obj instanceof JSONArray) {
			JSONArray array = (JSONArray)obj;
			String[] values = new String[array.length()];
			for(int i = 0; i < array.length(); i++) {
				Object value = array.get(i);
				values[i] = value instanceof String ? (String)value : value.toString();
			}
			return values;
		} else {
			return new String[] {obj.toString()};
		}
	}
}
