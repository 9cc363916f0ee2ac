/*
 * Reads non-detached pki signed text as a JSON object and answers each lookup by parsing that text
 * again with org.json, so nothing is cached between calls. Control values (cert store media type,
 * nonce, user confirm format) are top-level string keys. Ordinary parameters are all top-level
 * keys, with their values turned into string arrays by toStringArray. Null or empty signed text
 * makes most getters return null, while text that is not a JSON object makes the JSONObject
 * constructor throw JSONException.
 */
package com.bradezo.crypto.pkcs7;

import com.bradezo.crypto.CryptoException;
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

/**
 * JSON Legacy
 * 서명 데이터의 포맷이 Query String 형태가 아닌 JSON Object형태이다.
 */
public class PKCS7VerifyResultLegacyCaJson extends PKCS7VerifyResult
{

	/**
	 * @param pkcs7VerifyProcessor
	 */
	public PKCS7VerifyResultLegacyCaJson(PKCS7VerifyProcessor pkcs7VerifyProcessor) 
	{
		super( pkcs7VerifyProcessor );
	}
	
	/**
	 * @param pkcs7VerifyProcessor
	 * @param encoding 
	 */
	public PKCS7VerifyResultLegacyCaJson(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) 
	{
		super( pkcs7VerifyProcessor, encoding );
	}

	@Override
	protected String getCertStoreMediaType() 
	{
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(originRawData);
		if(jObj.has("__CERT_STORE_MEDIA_TYPE")) {
			return jObj.getString("__CERT_STORE_MEDIA_TYPE");
		}
		
		return null;
	}

	@Override
	protected String getDelfinoNonce() throws CryptoException 
	{
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}
		
		JSONObject jObj = new JSONObject(getSignedRawData());
		if(jObj.has("__DELFINO_NONCE")) {
			return jObj.getString("__DELFINO_NONCE");
		}
		
		return null;
	}
	
	@Override
	protected HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException
	{
		HashMap<String, String[]> userConfirmFormatMap = null;

		String originRawData = getSignedRawData();
		// Empty signed text gives null, whereas a JSON object without the format key gives an
		// empty map, so callers can tell the two cases apart.
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());
		if(jObj.has("__USER_CONFIRM_FORMAT")) 
		{
			String userConfirmFormatValue = jObj.getString("__USER_CONFIRM_FORMAT");
			
			// The format string is split by the inherited parseUserConfirmFormat using the
			// instance encoding, then passed through cleanUserConfirmFormatMap before it is
			// returned.
			userConfirmFormatMap = parseUserConfirmFormat(userConfirmFormatValue, encoding);
			userConfirmFormatMap = cleanUserConfirmFormatMap(userConfirmFormatMap);
			return userConfirmFormatMap;
		}

		// __USER_CONFIRM_FORMAT이 없는경우는 빈 HashMap을 반환한다.
		return new HashMap<String, String[]>();
	}
		
	@Override
	protected String getNonce(String nonceKeyName) 
	{
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}

		// __DELFINO_NONCE가 존재하면 해당 값을 리턴한다.
		// 아니면 nonceKeyName 값을 리턴한다.

		JSONObject jObj = new JSONObject(originRawData);

		String keyName = null;
		if (jObj.has("__DELFINO_NONCE"))
		{
			keyName = "__DELFINO_NONCE";
		}
		else
		{
			if (jObj.has(nonceKeyName))
				keyName = nonceKeyName;
			else
			{
				return null;
			}
		}
		return jObj.getString(keyName);
	}
	
	@Override
	protected String getOriginSignedRawData() 
	{
		// The JSON text is used whole; unlike the query-string results, no control keys are
		// removed from it.
		return getSignedRawData();
	}
	
	@Override
	protected String getSignedParameter(String key) 
	{
		String[] values = getSignedParameterValues(key);
		// For a JSON array only the first element is returned, and an empty array [] gives null
		// rather than throwing.
		if(values == null || values.length == 0) {
			return null;
		}
		
		return values[0];
	}

	@Override
	protected Map getSignedParameterMap() 
	{
		Map<String, String[]> resultMap = new LinkedHashMap<String, String[]>();
		
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}
		
		JSONObject jObj = new JSONObject(getSignedRawData());
		
		List<String> keyList = new ArrayList<String>(jObj.keySet());
		// Map order follows the iteration order of jObj.keySet(), not necessarily the order in
		// which keys appear in the text.
		for(String key : keyList) {
			// Each value becomes a String[]: a scalar gives one element, an array gives one
			// element per item, and a nested object gives its JSON text.
			resultMap.put(key, toStringArray(jObj.get(key)));
		}
		
		return resultMap;
	}

	@Override
	protected Enumeration getSignedParameterNames() 
	{
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}

		JSONObject jObj = new JSONObject(getSignedRawData());

		// The names include control keys such as __USER_CONFIRM_FORMAT, since every top-level key
		// is listed.
		return Collections.enumeration(jObj.keySet());
	}

	@Override
	protected String[] getSignedParameterValues(String key) 
	{
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}
		
		JSONObject jObj = new JSONObject(getSignedRawData());
		// opt returns Java null only for a missing key; an explicit JSON null comes back as
		// JSONObject.NULL and ends up as the single value "null".
		Object obj = jObj.opt(key);
		if(obj == null) {
			return null;
		}
		
		return toStringArray(obj);
	}

	@Override
	protected String getSignedRawData() 
	{
		return pkcs7VerifyProcessor.getSignedRawData();
	}

	@Override
	protected String getUserConfirmFormat() throws CryptoException 
	{
		return getUserConfirmFormatRawData();
	}

	@Override
	protected String getUserConfirmFormatRawData() throws CryptoException 
	{
		String originRawData = getSignedRawData();
		if(StringUtils.isEmpty(originRawData)) {
			return null;
		}
		
		JSONObject jObj = new JSONObject(getSignedRawData());
		if(jObj.has("__USER_CONFIRM_FORMAT")) {
			return jObj.getString("__USER_CONFIRM_FORMAT");
		}
		
		return null;
	}

	@Override
	protected boolean verifyUserConfirmFormat(
			String expectedUserConfirmFormat) throws CryptoException 
	{
		boolean result = false;

		// A null expected format, or a missing format key, gives false; only an exact match gives
		// true.
		if(expectedUserConfirmFormat != null && expectedUserConfirmFormat.equals(getUserConfirmFormat())) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Converts one JSON value to a String[]: strings are kept, numbers and booleans use toString
	 * so 5 gives {"5"} and true gives {"true"}, and a JSONArray maps item by item so ["a",1] gives
	 * {"a","1"}.
	 */
	private static final String[] toStringArray(Object obj){
		if(obj == null) {
			return null;
		}
		else if (obj instanceof String) {
			String[] values = new String[1];
			values[0] = (String) obj;
			return values;
		}
		else if (obj instanceof Number) {
			String[] values = new String[1];
			values[0] = obj.toString();
			return values;
		}
		else if (obj instanceof Boolean) {
			String[] values = new String[1];
			values[0] = obj.toString();
			return values;
		}
		else if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray) obj;
			String[] values = new String[array.length()];
			for(int i=0; i<array.length(); i++) {
				Object value = array.get(i);
				// A JSON null item is JSONObject.NULL rather than Java null, so toString yields
				// "null" instead of throwing.
				values[i] = value instanceof String ? (String) value : value.toString();
			}
			return values;
		}
		else {
			String[] values = new String[1];
			values[0] = obj.toString();
			return values;
		}
	}

}
