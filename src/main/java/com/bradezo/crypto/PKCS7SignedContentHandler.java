package com.bradezo.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base class for parsing signed content data
 */
public abstract class PKCS7SignedContentHandler {
	/**
	 * Internal keys carried inside the signed data next to the user's parameters. Subclasses look
	 * them up by these exact names.
	 */
	final String KEY_NAME_CERT_STORE_MEDIA_TYPE = "__CERT_STORE_MEDIA_TYPE";
	final String KEY_NAME_USER_CONFIRM_FORMAT = "__USER_CONFIRM_FORMAT";
	final String KEY_NAME_DELFINO_NONCE = "__DELFINO_NONCE";

	/**
	 * @return the signed raw data
	 */
	public abstract String getSignedRawData();

	/**
	 * @return the signed raw data without the internal keys
	 */
	public abstract String getOriginSignedRawData();

	/**
	 * @return __CERT_STORE_MEDIA_TYPE value
	 */
	public abstract String getCertStoreMediaType();

	/**
	 * @return __USER_CONFIRM_FORMAT raw value
	 */
	public abstract String getUserConfirmFormatRawData() throws CryptoException;

	/**
	 * @return signed parameter map
	 */
	public abstract Map<String, ?> getSignedParameterMap();

	/**
	 * @return names of the signed parameters
	 */
	public abstract Enumeration<String> getSignedParameterNames();

	/**
	 * @return first value of the signed parameter with the given name
	 */
	public abstract String getSignedParameter(String name);

	/**
	 * @return all values of the signed parameter with the given name
	 */
	public abstract String[] getSignedParameterValues(String name);

	/**
	 * @return __DELFINO_NONCE value if present, otherwise the value of nonceKeyName, or null
	 */
	public abstract String getNonce(String nonceKeyName);

	/**
	 * @return parsed __USER_CONFIRM_FORMAT values
	 */
	public abstract HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException;

	/**
	 * @return __DELFINO_NONCE value
	 */
	public abstract String getDelfinoNonce() throws CryptoException;

	/**
	 * Compares the given values with the signed user confirm format values
	 */
	protected boolean verifyUserConfirmFormat(HashMap verifyValues) throws CryptoException {
		HashMap<String, String[]> signedValues = getMultiValueUserConfirmFormat();
		// Both sides go through the same cleaning, because the subclasses clean the signed map
		// before caching it. So a key sent as "a=" on one side and absent on the other compares
		// equal. verifyValues must not be null.
		verifyValues = cleanUserConfirmFormatMap(verifyValues);

		if (verifyValues == signedValues) {
			return true;
		}

		// Equal sizes, plus every verify key found with equal values, means the two key sets are
		// identical.
		if (verifyValues.size() != signedValues.size()) {
			return false;
		}

		try {
			Set<String> set = verifyValues.keySet();
			Iterator<String> i = set.iterator();

			String key;
			String[] signedArray;
			Object verifyObject;
			String[] verifyArray;
			while (i.hasNext()) {
				key = i.next();
				// A key absent from the signed map gives null here, and Arrays.equals(null, array)
				// is false.
				signedArray = signedValues.get(key);
				verifyObject = verifyValues.get(key);
				// A plain String is compared as a one-element array, so "x" matches ["x"]. Any
				// other value type fails.
				if (verifyObject instanceof String) {
					verifyArray = new String[] { (String) verifyObject };
				} else if (verifyObject instanceof String[]) {
					verifyArray = (String[]) verifyObject;
				} else {
					return false;
				}

				// Order matters: ["1","2"] does not equal ["2","1"].
				if (!Arrays.equals(signedArray, verifyArray)) {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		}

		return true;
	}

	/**
	 * Parses a "name=value&name=value" formatted user confirm format string
	 * 
	 * @param userConfirmFormat
	 * @param encoding
	 * @return parsedUserConfirmFormat
	 * @throws CryptoException
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, String[]> parseUserConfirmFormat(String userConfirmFormat, String encoding) throws CryptoException {
		HashMap<String, String[]> ret = new HashMap<String, String[]>();

		if (userConfirmFormat != null && userConfirmFormat.length() > 0) {
			// String.split drops trailing empty strings, so "a=1&" yields one pair. "a=1&&b=2"
			// yields an empty pair, stored under name "" with value "", which the later cleaning
			// removes.
			String formats[] = userConfirmFormat.split("&");
			for (int i = 0; i < formats.length; i++) {
				//KEY=(VALUE)
				String namevalue[] = formats[i].split("=");
				try {
					String name = URLDecoder.decode(namevalue[0], encoding);
					if (namevalue.length == 2) {
						String value = null;

						value = URLDecoder.decode(namevalue[1], encoding);
						putMapEntry(ret, name, value);
					} else {
						putMapEntry(ret, name, "");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Appends the value to the values already stored under the name
	 * 
	 * @param map
	 * @param name
	 * @param value
	 */
	protected static void putMapEntry(HashMap<String, String[]> map, String name, String value) {
		// Repeated names keep every value in arrival order: "a=1&a=2" gives a -> ["1","2"].
		String[] newValues = null;
		String[] oldValues = map.get(name);

		if (oldValues == null) {
			newValues = new String[1];
			newValues[0] = value;
		} else {
			newValues = new String[oldValues.length + 1];
			System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
			newValues[oldValues.length] = value;
		}
		map.put(name, newValues);
	}

	/**
	 * Returns a copy of the map without entries that have no non-empty value
	 * 
	 * @param map
	 * @return
	 */
	protected HashMap cleanUserConfirmFormatMap(HashMap map) {
		// Removals go to the clone while the original's keys are iterated. This avoids
		// ConcurrentModificationException and leaves the caller's map untouched.
		HashMap cleanedMap = (HashMap) map.clone();
		Set keys = map.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = map.get(key);
			if (value instanceof String) {
				String strValue = (String) value;
				if (strValue.length() == 0) {
					cleanedMap.remove(key);
				}
			} else if (value instanceof String[]) {
				String[] strValues = (String[]) value;
				if (strValues.length == 0) {
					cleanedMap.remove(key);
				}
				// key1=&key1=&key1=value
				boolean needDelete = true;
				for (int i = 0; i < strValues.length; i++) {
					if (strValues[i] != null) {
						if (strValues[i].length() > 0) {
							needDelete = false;
						}
					}
				}
				if (needDelete) {
					cleanedMap.remove(key);
				}
			}
		}
		return cleanedMap;
	}

	/**
	 * get single value of signed parameter - for ws-form content
	 * 
	 * @param map
	 * @param name
	 * @return
	 */
	protected final String getSignedParameter(Map map, String name) {
		Object value = map.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			// Only the first value is returned.
			return ((String[]) value)[0];
		} else if (value instanceof String) {
			return (String) value;
		}
		return value.toString();
	}

	/**
	 * get multivalues of signed parameter - for ws-form content
	 * 
	 * @param map
	 * @param name
	 * @return
	 */

	protected final String[] getSignedParameterValues(Map map, String name) {
		Object value = map.get(name);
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
}
