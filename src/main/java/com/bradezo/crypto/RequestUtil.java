/*
 * Splits a URL-encoded query string into a map from parameter name to an array of values, adding
 * to any arrays already in the map.
 */
package com.bradezo.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * URL 인코딩된 파라미터 문자열(a=1&a=2&b=x)을 이름 → String[] 로 푼다.
 */
public class RequestUtil {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void parseParameters(Map map, String data, String encoding) throws UnsupportedEncodingException {
		if (data == null || data.length() == 0) {
			return;
		}
		// For a=1&a=2&b, the result is a→["1","2"] and b→[""]. Empty pieces such as the middle of
		// a&&b are skipped. A repeated name grows its array by one slot, keeping the order of
		// arrival. Any existing value under a name must be a String[], because it is cast.
		for (String pair : data.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int idx = pair.indexOf('=');
			String name = decode(idx < 0 ? pair : pair.substring(0, idx), encoding);
			String value = idx < 0 ? "" : decode(pair.substring(idx + 1), encoding);
			String[] values = (String[]) map.get(name);
			if (values == null) {
				map.put(name, new String[] { value });
			} else {
				String[] newValues = new String[values.length + 1];
				System.arraycopy(values, 0, newValues, 0, values.length);
				newValues[values.length] = value;
				map.put(name, newValues);
			}
		}
	}

	/**
	 * URLDecoder also turns + into a space. A bad escape such as %zz is kept as raw text, but an
	 * unsupported encoding name still throws.
	 */
	private static String decode(String s, String encoding) throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(s, encoding);
		} catch (IllegalArgumentException e) {
			return s;	// 잘못된 % 인코딩은 그대로 둔다
		}
	}
}
