/*
 * Answers lookups on signed data held as a URL-encoded "name=value&name=value" string. The
 * constructor parses the whole string once into parameters, which backs the generic parameter
 * getters. The internal-key getters instead find the first occurrence of their key in the raw text
 * and parse only the tail from there, so parameters before it never affect them. The user confirm
 * format map is cached after its first successful build.
 */
package com.bradezo.crypto;

import com.bradezo.crypto.pkcs7.Enumerator;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default Content Handler
 *
 *
 */
public class PKCS7SignedContentHandlerDefault extends PKCS7SignedContentHandler {
	private String signedRawData;
	private HashMap<String, String[]> userConfirmFormatMap;
	private String encoding;
	/**
	 * Name-to-values map filled by RequestUtil; null after an encoding failure, which makes every
	 * generic parameter getter return null.
	 */
	private HashMap parameters;


	@Override
	public String getSignedRawData() {
		return signedRawData;
	}

	public PKCS7SignedContentHandlerDefault(String signedRawData, String encoding) {
		this.signedRawData = signedRawData;
		this.encoding = encoding;

		parameters = new HashMap();
		try {
			RequestUtil.parseParameters(parameters, signedRawData, encoding);
		} catch (UnsupportedEncodingException e) {
			parameters.clear();
			parameters = null;
		}
	}

	@Override
	public String getOriginSignedRawData() {
		String queryParamString = signedRawData;

		// Each key present cuts the string further, so the result always ends before the earliest
		// of the three keys, whatever their order in the text.
		List<String> excludedKeyList = new ArrayList<String>();
		excludedKeyList.add(KEY_NAME_USER_CONFIRM_FORMAT);
		excludedKeyList.add(KEY_NAME_CERT_STORE_MEDIA_TYPE);
		excludedKeyList.add(KEY_NAME_DELFINO_NONCE);

		return getOriginSignedRawData(queryParamString, excludedKeyList);
	}

	@Override
	public String getCertStoreMediaType() {
		String rawData = signedRawData;
		HashMap map = null;

		int idx = rawData.indexOf(KEY_NAME_CERT_STORE_MEDIA_TYPE);
		if (idx != -1) {
			map = new HashMap();
			// Parsing from the key's position skips everything before it; later parameters are
			// parsed too, but only this key is read.
			String tmp = rawData.substring(idx, rawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				String certMediaTypeValue = getSignedParameter(map, KEY_NAME_CERT_STORE_MEDIA_TYPE);
				return certMediaTypeValue;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public String getUserConfirmFormatRawData() throws CryptoException {
		String[] signedParamValues = getSignedParameterValues(KEY_NAME_USER_CONFIRM_FORMAT);
		String userConfirmFormats = null;

		if (signedParamValues == null) {
			return null;
		}

		// Two or more values for the key raise DUPLICATE_USER_CONFIRM_FORMAT_ERROR; a single value
		// is returned as stored.
		if (signedParamValues.length > 1) {
			throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of " + KEY_NAME_USER_CONFIRM_FORMAT);
		}

		userConfirmFormats = signedParamValues[0];

		return userConfirmFormats;
	}

	public Map<String, ?> getSignedParameterMap() {
		return parameters;
	}

	public Enumeration<String> getSignedParameterNames() {
		if (parameters == null) {
			return null;
		}

		return new Enumerator(parameters.keySet().iterator());
	}

	public String getSignedParameter(String key) {
		if (parameters == null) {
			return null;
		}

		Object value = parameters.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			return ((String[]) value)[0];
		} else if (value instanceof String) {
			return (String) value;
		}
		return value.toString();
	}

	public String[] getSignedParameterValues(String name) {
		if (parameters == null) {
			return null;
		}

		Object value = parameters.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			return (String[]) value;
		} else if (value instanceof String) {
			return new String[] { (String) value };
		}
		return new String[] { value.toString() };
	}

	public String getNonce(String nonceKeyName) {
		String nonce = null;
		String signedRawData = getSignedRawData();
		HashMap map = null;

		int idx = signedRawData.indexOf(KEY_NAME_DELFINO_NONCE);
		String keyName = null;
		// __DELFINO_NONCE wins whenever it appears anywhere in the raw text; nonceKeyName is
		// searched only otherwise.
		if (idx != -1) {
			keyName = KEY_NAME_DELFINO_NONCE;
		} else {
			idx = signedRawData.indexOf(nonceKeyName);
			if (idx != -1) {
				keyName = nonceKeyName;
			}
		}
		// An empty nonceKeyName matches at index 0, so this check is what makes getNonce("") on
		// "a=1" return null instead of parsing with an empty key.
		if (keyName == null || keyName.getBytes().length == 0) {
			return null;
		}

		map = new HashMap();
		String tmp = signedRawData.substring(idx, signedRawData.length());
		try {
			RequestUtil.parseParameters(map, tmp, encoding);
			nonce = getSignedParameter(map, keyName);
		} catch (UnsupportedEncodingException e) {
		}

		return nonce;
	}

	public HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException {
		// Only the success path fills the cache; the empty-map, null and exception paths leave it
		// null, so later calls search again.
		if (userConfirmFormatMap == null) {
			String signedRawData = getSignedRawData();
			int idx = signedRawData.indexOf(KEY_NAME_USER_CONFIRM_FORMAT);
			HashMap map = null;

			if (idx == -1) {
				return new HashMap<String, String[]>();
			}

			map = new HashMap();
			String tmp = signedRawData.substring(idx, signedRawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
			} catch (UnsupportedEncodingException e) {
				return null;
			}

			// Only values from the first occurrence onward are counted, so two
			// __USER_CONFIRM_FORMAT entries in that tail raise the duplicate error.
			String[] userConfirmFormats = getSignedParameterValues(map, KEY_NAME_USER_CONFIRM_FORMAT);

			if (userConfirmFormats == null) {
				return new HashMap<String, String[]>();
			}

			if (userConfirmFormats.length > 1) {
				throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of " + KEY_NAME_USER_CONFIRM_FORMAT);
			}

			userConfirmFormatMap = parseUserConfirmFormat(userConfirmFormats[0], encoding);
			// Names whose values are all empty are dropped, e.g. "a=&b=1" caches only b, matching
			// the cleaning verifyUserConfirmFormat applies to its input.
			userConfirmFormatMap = cleanUserConfirmFormatMap(userConfirmFormatMap);
		}
		return userConfirmFormatMap;
	}

	public String getDelfinoNonce() throws CryptoException {
		String delfinoNonceValue = null;
		String signedRawData = getSignedRawData();
		HashMap map = null;

		int idx = signedRawData.indexOf(KEY_NAME_DELFINO_NONCE);
		if (idx != -1) {
			map = new HashMap();
			String tmp = signedRawData.substring(idx, signedRawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				delfinoNonceValue = getSignedParameter(map, KEY_NAME_DELFINO_NONCE);
			} catch (UnsupportedEncodingException e) {
			}
		}

		return delfinoNonceValue;
	}

	/**
	 * Cuts the signed data off before the first occurrence of each excluded key
	 *
	 * @param signedData
	 * @param excludedKeyList
	 * @return
	 */
	private String getOriginSignedRawData(String signedData, List<String> excludedKeyList) {

		String originSignedRawData = new String(signedData);

		for (int i = 0; i < excludedKeyList.size(); i++) {
			if (originSignedRawData.contains(excludedKeyList.get(i))) {
				// Subtracting one also drops the separator before the key: "a=1&__DELFINO_NONCE=x"
				// finds index 4, cuts at 3 and leaves "a=1"; a key at position 0 gives -1, clamped
				// to 0, leaving an empty string.
				int idx = originSignedRawData.indexOf(excludedKeyList.get(i)) - 1;

				originSignedRawData = originSignedRawData.substring(0, Math.max(idx, 0));
			}
		}

		return originSignedRawData;
	}
}
