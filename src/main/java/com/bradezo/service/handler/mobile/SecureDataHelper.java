/*
 * Builds the plaintext for EncryptParameterHandler by joining the request cookies and the tbeData
 * parameter into one form-encoded string, and formats sign results as JSON.
 */
package com.bradezo.service.handler.mobile;

import org.json.simple.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecureDataHelper {
	private static final String KEY_TO_BE_ENCRYPTED_DATA = "tbeData";
	public static final String KEY_REQUEST_TYPE = "action";
	public static final String REQUEST_TYPE_ENCRYPT = "encrypt"; // secure data encrypt request
	public static final String REQUEST_TYPE_SAVE_PKCS7_DATA = "savePkcs7Data"; // secure data sign request
	
	private static final String COOKIE_DELIMITER = "; ";
	private static final String COOKIES_PARAM_PREFIX = "cookies=";
	
	public static final String KEY_HANDLE = "handle";
	public static final String KEY_RESULT_SIGNED_MESSAGE = "resultData";

	/**
	 * 요청의 cookie 정보와 tbeData를 agent에 전달할 형태로 암호화한다.
	 * @param request HttpServletRequest
	 * @return 암호화된 파라매터
	 */
	public static String getEncryptedParam(HttpServletRequest request) {
		
		String requestTbeData = request.getParameter(KEY_TO_BE_ENCRYPTED_DATA);
		Cookie[] cookies = request.getCookies();
		if(cookies == null) {
			cookies = new Cookie[0];
		}
		StringBuffer sb = new StringBuffer();
		// Cookies are joined as name=value pairs separated by "; " with no trailing delimiter, for
		// example a=1; b=2. No cookies at all gives an empty value.
		for(int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			sb.append(cookie.getName()).append("=").append(cookie.getValue());
			if(cookies.length != 1 && i != cookies.length - 1) {
				sb.append(COOKIE_DELIMITER);
			}
		}
		String cookieParam = null;
		try {
			cookieParam = COOKIES_PARAM_PREFIX + URLEncoder.encode(sb.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ParameterHandler parameterHandler = new EncryptParameterHandler();
		// tbeData is appended unencoded, so it must already be form-encoded and contain serverUrl
		// for encryption to succeed. A missing parameter appends the text null.
		String tbeData = cookieParam + "&" + requestTbeData;

		String encryptedEncodedData = parameterHandler.handleParameter(tbeData);
		
		return encryptedEncodedData;
	}
	
	/**
	 * Null arguments are kept as JSON null values under their keys.
	 */
	public static String getSignResultByJSONString(String handle, String resultData) {
		JSONObject json = new JSONObject();
		json.put(KEY_HANDLE, handle);
		json.put(KEY_RESULT_SIGNED_MESSAGE, resultData);
		return json.toJSONString();
	}
	
	
	/**
	 * Returns {} for callers that need a JSON body with no fields.
	 */
	public static String getEmptyJSONString() {
		JSONObject json = new JSONObject();
		return json.toJSONString();
	}
}
