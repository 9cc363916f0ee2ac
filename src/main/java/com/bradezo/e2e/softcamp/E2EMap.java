/*
 * Turns a request-style parameter map, whose values are a String or a String[], into a map that
 * holds decrypted plaintext under the plain parameter names. Each constructor builds an
 * E2EDecryptor from the user seed and optional config, then runs decryptAllDataAndMakeParamerMap
 * once. The result is fixed from then on and is read through getDecryptedMap. Keys with the
 * "_E2E123_" or "_ExtE2E123_" prefix are decrypted by decryptParameterValueOrValues, then copied
 * to their unprefixed names or checked against them, and finally left holding their original
 * ciphertext. The original map is kept so isEncryptedParameter can answer from the raw keys.
 */
package com.bradezo.e2e.softcamp;

import com.bradezo.BradezoConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class E2EMap {
	private String userSeed;
	private E2EDecryptor decryptor;
	/**
	 * Result of decryption; stays null if a constructor without an encoding caught an
	 * UnsupportedEncodingException.
	 */
	private Map decryptedMap;
	private Map orgMap;
	/**
	 * Passed to decryptExtension; it is null when a constructor without an encoding is used, and
	 * that changes which decryptExtension form array elements get.
	 */
	private String encoding;

	public E2EMap(Map map, String userSeed) throws E2EException {
		this(map, userSeed, (BradezoConfig)null);
	}
	
	public E2EMap(Map map, String userSeed, BradezoConfig wizConfig)
			throws E2EException {
		this.userSeed = userSeed;
		this.orgMap = map;

		this.decryptor = new E2EDecryptor(this.userSeed, wizConfig);

		try {
			this.decryptedMap = decryptAllDataAndMakeParamerMap(map);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public E2EMap(Map map, String userSeed, String encoding)
			throws E2EException, UnsupportedEncodingException {
		this(map, userSeed, encoding, (BradezoConfig)null);
	}
	
	
	public E2EMap(Map map, String userSeed, String encoding, BradezoConfig wizConfig) throws E2EException,
			UnsupportedEncodingException {
		this.userSeed = userSeed;
		this.orgMap = map;
		this.encoding = encoding;

		this.decryptor = new E2EDecryptor(this.userSeed, wizConfig);

		this.decryptedMap = decryptAllDataAndMakeParamerMap(map);
	}

	public Map getDecryptedMap() {
		return this.decryptedMap;
	}

	/**
	 * Checks the raw map rather than the decrypted one; for example, key "pw" gives true when
	 * "_E2E123_pw" or "_ExtE2E123_pw" was sent.
	 */
	public boolean isEncryptedParameter(String key) {
		return (this.orgMap.containsKey("_E2E123_" + key))
				|| (this.orgMap.containsKey("_ExtE2E123_" + key));
	}

	/**
	 * Makes three passes over the same keys, and each pass needs the one before it to be complete.
	 * Example: {"_E2E123_pw": c, "id": "u"} becomes {"_E2E123_pw": c, "pw": decrypt(c), "id":
	 * "u"}.
	 */
	protected Map decryptAllDataAndMakeParamerMap(Map orgMap) throws E2EException,
			UnsupportedEncodingException {
		Map newMap = new HashMap();

		Iterator it = orgMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();

			Object valueOrValues = orgMap.get(key);

			if (E2EDecryptor.hasEncryptedPrefix(key)) {
				newMap.put(key, decryptParameterValueOrValues(key,
						valueOrValues));
			} else {
				// A plain key that the settings mark as an extension field must arrive with its
				// "_ExtE2E123_" twin; otherwise the whole map is rejected with
				// E2E_FIELD_IS_NOT_ENCRYPTED.
				if (E2EDecryptor.isExtE2EFieldBySetting(key)) {
					if (!orgMap.containsKey("_ExtE2E123_" + key)) {
						throw new E2EException(E2EException.E2E_FIELD_IS_NOT_ENCRYPTED);
					}
				}
				newMap.put(key, valueOrValues);
			}
		}
		// E2E fields replace their plain names; extension fields must match the plain value
		it = orgMap.keySet().iterator();
		// Kept as a separate pass so that every prefixed key already holds its decrypted value in
		// newMap, whatever order the keys iterate in.
		while (it.hasNext()) {
			String key = (String) it.next();

			Object valueOrValues = orgMap.get(key);

			if (E2EDecryptor.hasEncryptedPrefix(key)) {
				if (E2EDecryptor.hasE2EFieldPrefix(key)) {
					Object decryptedValueOrValues = newMap.get(key);

					newMap.put(
							E2EDecryptor
									.removeE2EPrefix(key),
							decryptedValueOrValues);
				} else {
					Object decryptedValueOrValues = newMap.get(key);

					Object originalValueOrValues = newMap.get(E2EDecryptor.removeE2EPrefix(key));

					if (!E2EUtil.compareValueOrValues(decryptedValueOrValues,
							originalValueOrValues))
						throw new E2EException(E2EException.EXTE2E_VALUE_CONSISTENCY_FAIL);
				}
			}
		}
		// prefixed keys keep their original (encrypted) values
		it = orgMap.keySet().iterator();
		// Needed because pass one stored plaintext under the prefixed keys; overwriting it here
		// leaves plaintext only under the unprefixed names.
		while (it.hasNext()) {
			String key = (String) it.next();

			Object valueOrValues = orgMap.get(key);

			if (E2EDecryptor.hasEncryptedPrefix(key)) {
				newMap.put(key, valueOrValues);
			}
		}

		return newMap;
	}
	/**
	 * Arrays are decrypted in a copy so the caller's array keeps its ciphertext, which the last
	 * pass puts back into the result.
	 */
	protected Object decryptParameterValueOrValues(String name, Object valueOrValues) throws UnsupportedEncodingException {

		Object returnValueOrValues = null;
		String[] values;
		if (name.startsWith("_E2E123_")) {
			if ((valueOrValues instanceof String)) {
				returnValueOrValues = this.decryptor.decrypt((String) valueOrValues);
			} else {
				values = E2EUtil.copyOfStringArray((String[]) valueOrValues);
				for (int i = 0; i < values.length; i++) {
					values[i] = this.decryptor.decrypt(values[i]);
				}
				returnValueOrValues = values;
			}
		} else if ((valueOrValues instanceof String)) {
			// Single extension values always use the two-argument form, even when encoding is
			// null.
			returnValueOrValues = this.decryptor.decryptExtension((String) valueOrValues, this.encoding);
		} else {
			values = E2EUtil.copyOfStringArray((String[]) valueOrValues);

			for (int i = 0; i < values.length; i++) {
				String decryptValue = "";
				// Empty elements never reach the decryptor and stay as empty strings.
				if (values[i].length() > 0) {
					if (this.encoding != null)
						decryptValue = this.decryptor.decryptExtension(values[i], this.encoding);
					else {
						decryptValue = this.decryptor.decryptExtension(values[i]);
					}
				}
				values[i] = decryptValue;
			}
			returnValueOrValues = values;
		}
		return returnValueOrValues;
	}
}
