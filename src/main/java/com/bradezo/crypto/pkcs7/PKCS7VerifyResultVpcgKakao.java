/*
 * Treats the processor's signed text as a URL-encoded query string and answers every parameter
 * lookup by re-parsing it with RequestUtil.parseParameters under the instance encoding. signType,
 * copied from the processor's vpcgSignResult at construction, decides whether getSignedRawData
 * first cuts off a trailing block that starts at the last blank line followed by "<!--". Control
 * keys (cert store media type, nonce, user confirm format) are read from that same text, and
 * getOriginSignedRawData asks the processor to rebuild the text without them. vpcgSignResult must
 * be set before construction or the constructor throws.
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

public class PKCS7VerifyResultVpcgKakao extends PKCS7VerifyResult
{
	/**
	 * Only "CONFIRM" changes behaviour, in getSignedRawData; any other value, or null, leaves the
	 * signed text untouched.
	 */
	private String signType = null;
	
	/**
	 * @param pkcs7VerifyProcessor
	 */
	public PKCS7VerifyResultVpcgKakao(PKCS7VerifyProcessor pkcs7VerifyProcessor) 
	{
		super( pkcs7VerifyProcessor );
		
		signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}
	
	/**
	 * @param pkcs7VerifyProcessor
	 * @param encoding 
	 */
	public PKCS7VerifyResultVpcgKakao(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) 
	{
		super( pkcs7VerifyProcessor, encoding );
		
		signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}
	
	@Override
	protected String getCertStoreMediaType() 
	{
		String certStoreMediaType = null;
		String originRawData = getSignedRawData();

		HashMap<String,String> map = null;
		
		// Parsing starts at the first occurrence of the key name, so only that pair and the pairs
		// after it are decoded and the text before it is skipped. If the key does not occur, the
		// result stays null.
		int idx = originRawData.indexOf("__CERT_STORE_MEDIA_TYPE");
		if(idx != -1) {
			map = new HashMap<String,String>();
			String tmp = originRawData.substring(idx, originRawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				certStoreMediaType = pkcs7VerifyProcessor.getSignedParameter(map, "__CERT_STORE_MEDIA_TYPE");
			}
			catch (UnsupportedEncodingException e) {
				// 지원되지 않는 인코딩이면 null을 반환한다.
			}
		}
		return certStoreMediaType;
	}

	@Override
	protected String getDelfinoNonce() throws CryptoException 
	{
		String originRawData = getSignedRawData();
		String delfinoNonce = null;

		HashMap<String,String> map = null;
		
		// Same prefix parse as the media type lookup, applied to the nonce key.
		int idx = originRawData.indexOf("__DELFINO_NONCE");
		if(idx != -1) {
			map = new HashMap<String,String>();
			String tmp = originRawData.substring(idx, originRawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				delfinoNonce = pkcs7VerifyProcessor.getSignedParameter(map, "__DELFINO_NONCE");
			}
			catch (UnsupportedEncodingException e) {
				// 지원되지 않는 인코딩이면 null을 반환한다.
			}
		}

		return delfinoNonce;
	}

	@Override
	protected String getOriginSignedRawData() 
	{
		String queryParamString = getSignedRawData();
		
		List<String> excludedKeyList = new ArrayList<String>();
		excludedKeyList.add("__USER_CONFIRM_FORMAT");
		excludedKeyList.add("__CERT_STORE_MEDIA_TYPE");
		excludedKeyList.add("__DELFINO_NONCE");
		
		// All three control keys are dropped, so the rebuilt query string holds only the remaining
		// parameters.
		return pkcs7VerifyProcessor.getOriginSignedRawData(queryParamString, excludedKeyList);
	}
	
	@Override
	protected String getSignedParameter(String key) 
	{
		Map signedParamMap = null;
		
		signedParamMap = getSignedParameterMap();
		
		Object value = signedParamMap.get(key);
		if(value == null) {
			return null;
		}
		
		// A key given more than once comes back as a String[], and only its first value is
		// returned.
		if(value instanceof String[]) {
			return ((String[]) value)[0];
		}
		
		if(value instanceof String) {
			return (String) value;
		}
		
		return value.toString();
	}

	@Override
	protected Map getSignedParameterMap() 
	{
		String signedRawData = getSignedRawData();
		// The map stays raw because the getters accept String, String[] or any other value from
		// it.
		Map signedParamMap = new HashMap();
		try {
			RequestUtil.parseParameters(signedParamMap, signedRawData, encoding);
		}
		catch (UnsupportedEncodingException e) {
			// An unsupported encoding gives null instead of an exception, so the getters that call
			// get on this map need a supported encoding.
			return null;
		}
		
		return signedParamMap;
	}

	@Override
	protected Enumeration getSignedParameterNames() 
	{
		Map signedParamMap = null;
		
		signedParamMap = getSignedParameterMap();
		
		// Names follow HashMap iteration order, not their order in the text.
		return new Enumerator(signedParamMap.keySet().iterator());
	}

	@Override
	protected String[] getSignedParameterValues(String key) 
	{
		Map signedParamMap = null;
		
		signedParamMap = getSignedParameterMap();
		
		Object value = signedParamMap.get(key);
		if(value == null) {
			return null;
		}
		
		if(value instanceof String[]) {
			return (String[]) value; 
		}
		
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
	protected String getSignedRawData() 
	{
		String signedRawData = pkcs7VerifyProcessor.getSignedRawData();
		
		if("CONFIRM".equals(signType)) {
			// 마지막 "\n\n<!--" 이후의 내용은 제외한다.
			int idx = signedRawData.lastIndexOf("\n\n<!--");
			// For "a=1&b=2\n\n<!-- x -->" the result is "a=1&b=2"; text without the marker, and
			// other sign types, pass through unchanged.
			if(idx != -1) {
				signedRawData = signedRawData.substring(0, idx);
			}
		}
		
		return signedRawData;
	}

	@Override
	protected String getUserConfirmFormat() throws CryptoException 
	{
		return getUserConfirmFormatRawData();
	}

	@Override
	protected String getUserConfirmFormatRawData() throws CryptoException 
	{
		String[] signedParamValues = getSignedParameterValues("__USER_CONFIRM_FORMAT");
		String userConfirmFormats = null;
		
		if(signedParamValues == null) {
			return null;
		}
		
		// More than one value for the key is rejected rather than choosing one, so a format sent
		// twice ends in a CryptoException.
		if(signedParamValues.length > 1) {
			throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of __USER_CONFIRM_FORMAT");
		}
		
		userConfirmFormats = signedParamValues[0];
		
		return userConfirmFormats;
	}

	@Override
	protected boolean verifyUserConfirmFormat(
			String expectedUserConfirmFormat) throws CryptoException 
	{
		boolean result = false;

		// A null expected value, or no format key in the text, gives false.
		if(expectedUserConfirmFormat != null && expectedUserConfirmFormat.equals(getUserConfirmFormat())) {
			result = true;
		}
		
		return result;
	}

	@Override
	protected String getNonce(String nonceKeyName) 
	{
		// 먼저 __DELFINO_NONCE가 존재하는지 찾아본다. 먼저 있으면 그 값을 반환한다.
		// __DELFINO_NONCE가 없으면 nonceKeyName을 찾아본다.

		String _nonceValue = getSignedParameter("__DELFINO_NONCE");
		// An empty nonce value under the fixed key falls back to nonceKeyName, just like a missing
		// one.
		if (StringUtils.isEmpty(_nonceValue))
		{
			return getSignedParameter(nonceKeyName);
		}
		return _nonceValue;
	}
}
