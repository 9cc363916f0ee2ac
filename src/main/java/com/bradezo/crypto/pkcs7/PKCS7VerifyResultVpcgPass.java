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

/**
 * <p> 	본인확인서비스 전자서명 검증 결과객체(PASS).<br/>
 *      PASS 본인확인서비스를 구현하기 위해 정해진 sign방식(vpcg로 연동).
 * </p>
 */
public class PKCS7VerifyResultVpcgPass extends PKCS7VerifyResult {

	private String signType = null;
	
	public PKCS7VerifyResultVpcgPass(PKCS7VerifyProcessor pkcs7VerifyProcessor) {
		super(pkcs7VerifyProcessor);
		this.signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}
	
	public PKCS7VerifyResultVpcgPass(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) {
		super(pkcs7VerifyProcessor, encoding);
		this.signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}
	
	
    /**
     * 서명 데이터 내 인증 저장매체 종류 반환.
     * 
     * @return String
     */
	@Override
	protected String getCertStoreMediaType() {
		String certStoreMediaType = null;
		String originRawData = this.getSignedRawData();
		HashMap<String, String> map = null;
		// Only the tail from the first occurrence of the key text is parsed. Example:
		// "a=1&__CERT_STORE_MEDIA_TYPE=X&b=2" is parsed as "__CERT_STORE_MEDIA_TYPE=X&b=2".
		int idx = originRawData.indexOf("__CERT_STORE_MEDIA_TYPE");
		if (idx != -1) {
			map = new HashMap<String, String>();
			String tmp = originRawData.substring(idx, originRawData.length());
	
			try {
				RequestUtil.parseParameters(map, tmp, this.encoding);
				certStoreMediaType = pkcs7VerifyProcessor.getSignedParameter(map, "__CERT_STORE_MEDIA_TYPE");
			} catch (UnsupportedEncodingException e) {
			}
		}
		// Null when the key text is absent or the encoding is unsupported.
		return certStoreMediaType;
	}
    
    /**
     * 서명데이터 내 Nonce값을 반환한다.
     * 
     * @return String
     */
	@Override
    protected String getDelfinoNonce() throws CryptoException {
		String originRawData = this.getSignedRawData();
		String delfinoNonce = null;
		HashMap<String, String> map = null;
		
		// Same tail-only parsing, starting at the first "__DELFINO_NONCE".
		int idx = originRawData.indexOf("__DELFINO_NONCE");
		if (idx != -1) {
			map = new HashMap<String, String>();
			String tmp = originRawData.substring(idx, originRawData.length());
	
			try {
				RequestUtil.parseParameters(map, tmp, this.encoding);
				delfinoNonce = pkcs7VerifyProcessor.getSignedParameter(map, "__DELFINO_NONCE");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return delfinoNonce;
    }
    
    /**
     * <p>
     * 	원본 서명데이터를 반환한다.<br>
     * 	제외할 키(예: __USER_CONFIRM_FORMAT, __CERT_STORE_MEDIA_TYPE)가 있을 경우 제외된 서명데이터를 반환한다.
     * </p>
     * 
     * @return String
     */
	@Override
	protected String getOriginSignedRawData() {
		String queryParamString = this.getSignedRawData();
		// The three control keys are stripped so that only the service's own parameters remain.
		List<String> excludedKeyList = new ArrayList<String>();
		excludedKeyList.add("__USER_CONFIRM_FORMAT");
		excludedKeyList.add("__CERT_STORE_MEDIA_TYPE");
		excludedKeyList.add("__DELFINO_NONCE");
		return pkcs7VerifyProcessor.getOriginSignedRawData(queryParamString, excludedKeyList);
	}
	
	/**
	 * 서명 파라미터 값을 key로 seach후 해당 값을 반환한다.<br/>
	 * 동일한 key값 정의를 여러 개 가진 파라미터일 경우 '첫번째'값만 반환한다.
	 * 
	 * @return String
	 */
	@Override
	protected String getSignedParameter(String key) {
        Map signedParamMap = null;
    
        // Parsed anew on every call; nothing is cached.
        signedParamMap = this.getSignedParameterMap();
        Object value = signedParamMap.get(key);
        if (value == null) {
        	return null;
        }

        // A repeated key may come back as String[]; the first entry wins.
        if (value instanceof String[]) {
        	return ((String[])value)[0];
        } else if (value instanceof String) {
        	return (String)value;
        } else {
        	return value.toString();
        }
        
	}

	/**
	 * 서명 파라미터 Map object 반환.
	 * 
	 * @return Map
	 */
	@Override
	protected Map getSignedParameterMap() {
		String signedRawData = this.getSignedRawData();
		Map signedParamMap = new HashMap();
		
		// An unsupported encoding returns null instead of a map.
		try {
			RequestUtil.parseParameters(signedParamMap, signedRawData, this.encoding);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
        return signedParamMap;
	}
	
	/**
     * 서명 파라미터 Enumeration 반환.
     * 
     * @return Enumeration
     */
	@Override
	protected Enumeration getSignedParameterNames() {
		Map signedParamMap = null;
		
		signedParamMap = this.getSignedParameterMap();
		return new Enumerator(signedParamMap.keySet().iterator());
	}

	/**
	 * 서명 파라미터중 key에 해당하는 값들을 String 배열로 반환한다.
	 * 
	 * @return String[]
	 */
	@Override
	protected String[] getSignedParameterValues(String key) {
        Map signedParamMap = null;
    
        signedParamMap = this.getSignedParameterMap();
        Object value = signedParamMap.get(key);
        if (value == null) {
        	return null;
        }

        // A found key always yields an array; a single value is wrapped in one element.
        if (value instanceof String[]) {
        	return (String[])value;
        } else {
        	if (value instanceof String) {
        		String[] values = new String[1];
        		values[0] = (String)value;
        		return values;
        	} else {
        		String[] values = new String[1];
        		values[0] = value.toString();
        		return values;
        	}
        }
	}
	
	/**
	 * 서명 'Data'값 반환.
	 * 
	 * @return String
	 */
	@Override
	protected String getSignedRawData() {
		// The processor's data is returned as is, with no JSON unwrapping, so the other methods
		// parse it directly as a query string.
		return pkcs7VerifyProcessor.getSignedRawData();
	}

    /**
     * 서명 파라미터 내에 '__USER_CONFIRM_FORMAT' 값 반환.
     * 
     * @return String
     */
	@Override
	protected String getUserConfirmFormat() throws CryptoException {
		return this.getUserConfirmFormatRawData();
	}

    /**
     * 서명 파라미터 내에 '__USER_CONFIRM_FORMAT' 값을 변환하지 않고 반환.
     * 
     * @return String
     * @throws CryptoException
     */
	@Override
	protected String getUserConfirmFormatRawData() throws CryptoException {
		String[] signedParamValues = this.getSignedParameterValues("__USER_CONFIRM_FORMAT");
		String userConfirmFormats = null;
		
		if (signedParamValues == null) {
			return null;
		}
		
		// Duplicates are rejected instead of taking the first, so the checked format is never
		// ambiguous.
		if (signedParamValues.length > 1) {
			throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of __USER_CONFIRM_FORMAT");
		}
		userConfirmFormats = signedParamValues[0];

		return userConfirmFormats;
	}
	
    /**
     * __USER_CONFIRM_FORMAT 검증.
     * 
     * @param expectedUserConfirmFormat String
     * @return boolean
     */
	@Override
	protected boolean verifyUserConfirmFormat(String expectedUserConfirmFormat) throws CryptoException {
		boolean result = false;
		// A null expected format is always false. A duplicate format propagates CryptoException.
		if (expectedUserConfirmFormat != null && expectedUserConfirmFormat.equals(getUserConfirmFormat())) {
			result = true;
		}
		return result;
	}
	
    /**
     * 서명 파라미터 내 __DELFINO_NONCE 값을 반환하고, 없으면 (서비스)nonce값을 반환한다.
     * 
     * @param nonceKeyName 서비스에서 사용하는 nonce상응하는 키값
     * @return String __DELFINO_NONCE값 || (서비스)nonce값
     */
	@Override
	protected String getNonce (String nonceKeyName) {
		// The signed __DELFINO_NONCE wins. The service key is read only when StringUtils.isEmpty
		// reports it empty.
		String _nonceValue = getSignedParameter("__DELFINO_NONCE");
		if(StringUtils.isEmpty(_nonceValue)) {
			_nonceValue = getSignedParameter(nonceKeyName);
		}
		return _nonceValue;
	}
}
