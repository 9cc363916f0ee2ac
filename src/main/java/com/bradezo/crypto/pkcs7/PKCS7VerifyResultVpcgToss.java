/*
 * Reads the processor's verified signed text and answers parameter, nonce and confirm-format
 * queries by parsing it as a query string. getSignedRawData is the base for the other methods. For
 * the AUTH, AUTH2 and LOGIN sign types it first unwraps the "identifier" string of a JSON object;
 * for any other type it passes the raw text through unchanged. Lookups reparse that text with
 * RequestUtil.parseParameters on each call, and no parsed result is kept between calls. The only
 * state held here is signType, read once in the constructor from the processor's vpcgSignResult.
 */
package com.bradezo.crypto.pkcs7;

import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.RequestUtil;
import com.bradezo.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PKCS7VerifyResultVpcgToss extends PKCS7VerifyResult {
	/**
	 * Decides in getSignedRawData whether the signed text is JSON-wrapped; a null type takes the
	 * raw-text branch.
	 */
	private String signType = null;
	
	public PKCS7VerifyResultVpcgToss(PKCS7VerifyProcessor pkcs7VerifyProcessor) {
		super(pkcs7VerifyProcessor);
		signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}
	
	public PKCS7VerifyResultVpcgToss(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) {
		super(pkcs7VerifyProcessor, encoding);
		signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}

	@Override
	protected String getCertStoreMediaType() {
		String certStoreMediaType = null;
		String originRawData = getSignedRawData();
		HashMap<String, String> map = null;
		
		// Only the text from the first occurrence of the key onward is parsed, so earlier
		// parameters are ignored; for "a=1&__CERT_STORE_MEDIA_TYPE=2&b=3" the parsed tail is
		// "__CERT_STORE_MEDIA_TYPE=2&b=3".
		int idx = originRawData.indexOf("__CERT_STORE_MEDIA_TYPE");
		if(idx != -1) {
			map = new HashMap<String, String>();
			
			String tmp = originRawData.substring(idx, originRawData.length());
			// An unsupported encoding is swallowed and the result stays null, the same as when the
			// key is absent.
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				certStoreMediaType = pkcs7VerifyProcessor.getSignedParameter(map, "__CERT_STORE_MEDIA_TYPE");
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return certStoreMediaType;
	}

	@Override
	protected String getDelfinoNonce() throws CryptoException {
		String originRawData = getSignedRawData();
		HashMap<String, String> map = null;
		String delfinoNonce = null;
		
		// Uses the same tail-parsing approach as getCertStoreMediaType, and also returns null on
		// an unsupported encoding.
		int idx = originRawData.indexOf("__DELFINO_NONCE");
		if(idx != -1) {
			map = new HashMap<String, String>();
			
			String tmp = originRawData.substring(idx, originRawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				delfinoNonce = pkcs7VerifyProcessor.getSignedParameter(map, "__DELFINO_NONCE");
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return delfinoNonce;
	}

	@Override
	protected String getOriginSignedRawData() {
		String queryParamString = getSignedRawData();
		// Strips these three control fields so the processor can rebuild the form text without
		// them.
		List<String> excludedKeyList = new ArrayList<String>();
		excludedKeyList.add("__USER_CONFIRM_FORMAT");
		excludedKeyList.add("__CERT_STORE_MEDIA_TYPE");
		excludedKeyList.add("__DELFINO_NONCE");
		
		return pkcs7VerifyProcessor.getOriginSignedRawData(queryParamString, excludedKeyList);
	}

	@Override
	protected String getSignedParameter(String key) {
		Map signedParamMap = null;
		signedParamMap = getSignedParameterMap();
		
		// A String[] value yields its first element, a String is returned as is, and any other
		// object goes through toString.
		Object value = signedParamMap.get(key);
		if(value == null) return null;
		if(value instanceof String[]) return ((String[]) value)[0];
		if(value instanceof String) return (String) value;
		return value.toString();
	}

	@Override
	protected Map getSignedParameterMap() {
		Map signedParamMap = null;
		String signedRawData = getSignedRawData();
		
		// A new map is parsed from the signed text on every call, so repeated lookups repeat the
		// parsing.
		signedParamMap = new HashMap();
		try {
			RequestUtil.parseParameters(signedParamMap, signedRawData, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding returns null rather than an empty map.
			return null;
		}
		return signedParamMap;
	}

	@Override
	protected Enumeration getSignedParameterNames() {
		Map signedParamMap = null;
		signedParamMap = getSignedParameterMap();
		return new Enumerator(signedParamMap.keySet().iterator());
	}

	@Override
	protected String[] getSignedParameterValues(String key) {
		Map signedParamMap = null;
		signedParamMap = getSignedParameterMap();
		
		// Normalises every value to an array; a single String becomes a one-element array.
		Object value = signedParamMap.get(key);
		if(value == null) return null;
		if(value instanceof String[]) return (String[]) value;
		if(value instanceof String) {
			String[] values = new String[1];
			values[0] = (String) value;
			return values;
		}
		String[] values = new String[1];
		values[0] = value.toString();
		return values;
	}

	@Override
	protected String getSignedRawData() {
		String signedRawData = pkcs7VerifyProcessor.getSignedRawData();
		String result = null;

		// AUTH, AUTH2, LOGIN types carry the signed text in the "identifier" field of a JSON object
		if("AUTH".equals(signType) || "AUTH2".equals(signType)
				|| "LOGIN".equals(signType)) {
			// signedRawData must be a JSON object here; a missing or non-string "identifier" makes
			// the method return null.
			JSONObject jsonObj = new JSONObject(signedRawData);
			Object obj = jsonObj.opt("identifier");
			if(obj == null) return null;
			if(obj instanceof String == false) return null;
			result = (String) obj;
		} else {
			result = signedRawData;
		}

		return result;
	}

	@Override
	protected String getUserConfirmFormat() throws CryptoException {
		return getUserConfirmFormatRawData();
	}

	@Override
	protected String getUserConfirmFormatRawData() throws CryptoException {
		// More than one value for __USER_CONFIRM_FORMAT raises an exception rather than picking
		// one; no value returns null.
		String[] signedParamValues = getSignedParameterValues("__USER_CONFIRM_FORMAT");
		String userConfirmFormats = null;
		
		if(signedParamValues == null) {
            return null;
        } else if(signedParamValues.length > 1) {
            throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of __USER_CONFIRM_FORMAT");
        } else {
			userConfirmFormats = signedParamValues[0];
		}
		
		return userConfirmFormats;
	}

	@Override
	protected boolean verifyUserConfirmFormat(String expectedUserConfirmFormat)
			throws CryptoException {
		boolean result = false;
		
		// Compares whole raw strings, and a null expected value always yields false.
		if(expectedUserConfirmFormat != null && expectedUserConfirmFormat.equals(getUserConfirmFormat())) {
			result = true;
		}
		
		return result;
	}

	@Override
	protected String getNonce(String nonceKeyName) {
		// __DELFINO_NONCE takes precedence; nonceKeyName is consulted only when that value is null
		// or empty according to StringUtils.isEmpty.
		String _nonceValue = getSignedParameter("__DELFINO_NONCE");
		if(StringUtils.isEmpty(_nonceValue)) {
			_nonceValue = getSignedParameter(nonceKeyName);
		}
		return _nonceValue;
	}

}
