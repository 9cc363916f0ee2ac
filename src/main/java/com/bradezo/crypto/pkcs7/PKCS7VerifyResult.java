/*
 * Gives a base class for reading the results of a PKCS#7 verification. The class delegates
 * certificate, digest and raw-data access to the PKCS7VerifyProcessor it holds. It carries shared
 * helpers that parse name=value content into maps whose keys can hold several values. The
 * __USER_CONFIRM_FORMAT field is pulled out of the signed content, decoded through the processor,
 * cleaned of empty entries and compared key by key with a caller's expected map. The same
 * substring-then-parse approach extracts a nonce. Subclasses supply the raw signed data and the
 * parameter accessors.
 */
package com.bradezo.crypto.pkcs7;

import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.RequestUtil;
import com.bradezo.crypto.SignerInfoResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PKCS7VerifyResult {
	/* member */
	private static final String SIGNED_CONTENT_ENCODING_DEFAULT = "UTF-8";
	protected PKCS7VerifyProcessor pkcs7VerifyProcessor;
	protected String encoding;
	
	/* creator */
	public PKCS7VerifyResult (PKCS7VerifyProcessor pkcs7VerifyProcessor) {
    	this.pkcs7VerifyProcessor = pkcs7VerifyProcessor;
    	// UTF-8 is used when no encoding is given. The encoding drives URL decoding in the parsing
    	// helpers below.
    	encoding = SIGNED_CONTENT_ENCODING_DEFAULT;
	}
	
	public PKCS7VerifyResult (PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) {
		this.pkcs7VerifyProcessor = pkcs7VerifyProcessor;
    	this.encoding = encoding;
	}
	
	protected byte[] getSignedRawDataBytes () {
		// Like the other protected accessors here, this reads directly from the processor, so
		// results reflect the processor's state when called.
		return pkcs7VerifyProcessor.getSignedRawDataBytes ();
	}
	
	protected abstract String getSignedRawData ();
	
	protected abstract String getOriginSignedRawData ();
	
	protected List<SignerInfoResult> getSignerInfoResults () {
		return pkcs7VerifyProcessor.getSignerInfoResults();
	}
	
	protected X509Certificate getSignerCertificate () {
		return pkcs7VerifyProcessor.getSignerCertificate();
	}
	
	protected X509Certificate[] getSignerCertificates () {
		return pkcs7VerifyProcessor.getSignersCertificate();
	}
	
	/**
	* 서명자의 RandomNonce값 추출
	*/
	protected abstract String getDelfinoNonce () throws CryptoException;
	
	protected abstract boolean verifyUserConfirmFormat (String userConfirmFormat) throws CryptoException;
	
	/**
	 * 서명값의 __USER_CONFIRM_FORMAT 값 추출
	 */
	protected abstract String getUserConfirmFormat () throws CryptoException;
	
    /**
     * 서명 시 '검증 완료화면' 생성에 사용된 __USER_CONFIRM_FORMAT 데이터를 String 형태로 반환 (전자서명 수행 시, 검증완료화면 생성에 사용된 검증 값)
     * 
     * @return String
     * @throws CryptoException
     */
	protected abstract String getUserConfirmFormatRawData () throws CryptoException;
	
	/**
	 * 서명값(signed content)의 __USER_CONFIRM_FORMAT값 과 인자로 넘어온 값의 일치여부 확인.
	 */
	protected boolean verifyUserConfirmFormat (HashMap expectedMap) throws CryptoException {
		//서명값의 검증 화면 카피본
		HashMap<String, String[]> originalMap = getMultiValueUserConfirmFormat();
	
        //얼라인 시키기 위해 NULL 값의 elements 삭제
        expectedMap = cleanUserConfirmFormatMap (expectedMap);
        
        //같은 객체인 경우 true
        if (expectedMap == originalMap) {
        	// The expected map was just replaced by a cleaned clone, so this identity check can
        	// succeed only if the clone and the original map are the same object.
        	return true;
        }
        
        //얼라인한 맵과 원래 맵 size가 다른 경우에는 false
        if (expectedMap.size() != originalMap.size()) 
        	return false;
        
        //루프로 돌면서 value 비교 (사이즈가 같으므로 얼라인한 맵의 키 set만 비교하면 됨)
        try {
            // The sizes are already equal, so checking every expected key is enough to prove the
            // maps are equal. A single String value is wrapped as a one-element array. For
            // example, with expected {"amt":"100","memo":""}, cleaning gives {"amt":"100"}, which
            // matches an original of {"amt":["100"]}.
            Set<String> keys = expectedMap.keySet();
            
            for (Iterator<String> it = keys.iterator(); it.hasNext (); )  {
               String key = it.next();
               String[] originalValueArray = originalMap.get(key);
               String[] expectedValueArray;
               Object expectedValueObject = expectedMap.get(key);
               
               if (expectedValueObject instanceof String) {
           			expectedValueArray = new String[1];
           			expectedValueArray[0] = (String) expectedValueObject;
                }else if (expectedValueObject instanceof String[]) {
                	expectedValueArray = (String[]) expectedValueObject;
                }else {
                	// Values that are neither a String nor a String array cannot be compared and
                	// count as a mismatch.
                	return false;
                }
               
               if(!Arrays.equals(originalValueArray, expectedValueArray)) return false;
           }           
        }catch(NullPointerException npe) {
        	// A NullPointerException raised during the comparison is treated as a mismatch instead
        	// of being thrown.
        	return false;
        }
        
        return true;
	}
	
	/**
	 * 서명값(SignedData)의 '검증화면'(__USER_CONFIRM_FORMAT)에 있는 모든 값을 가져오기 위한 함수
	 * 
	 * @return __USER_CONFIRM_FORMAT 의 모든 name-value 쌍을 가져옵니다.
	 * __USER_CONFIRM_FORMAT이 한 개이상 있는 경우, CryptoException(-501)을 던집니다.
	 */
	@SuppressWarnings("rawtypes")
	protected HashMap<String, String[]> getMultiValueUserConfirmFormat () throws CryptoException {
		// Returns an empty map when the key is absent, and null if the encoding is unsupported. It
		// throws DUPLICATE_USER_CONFIRM_FORMAT_ERROR when the key appears more than once.
		HashMap<String, String[]> userConfirmFormatMap = null;
		String signedRawData = getSignedRawData();
		
		@SuppressWarnings("rawtypes")
		HashMap map = null;
		int idx = signedRawData.indexOf("__USER_CONFIRM_FORMAT");
		
		if (idx != -1) {
			map = new HashMap();
			// Parsing from the first occurrence of the key onward ignores the pairs that come
			// before it. A later repeat of the key is still collected and causes the duplicate
			// check below to fail.
			String tmp = signedRawData.substring (idx, signedRawData.length());
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			
			String[] userConfirmFormats = getSignedParameterValues (map, "__USER_CONFIRM_FORMAT");
			if (userConfirmFormats == null)
				return new HashMap<String, String[]> ();
			else if (userConfirmFormats.length > 1) 
				throw new CryptoException (CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of __USER_CONFIRM_FORMAT");
			else
				userConfirmFormatMap = pkcs7VerifyProcessor.parseUserConfirmFormat (userConfirmFormats[0]);

			// Cleaning is done through the processor, not through this class's own
			// cleanUserConfirmFormatMap, so both maps follow the processor's rules.
			userConfirmFormatMap = pkcs7VerifyProcessor.cleanUserConfirmFormatMap(userConfirmFormatMap);
			}
		else
			return new HashMap<String, String[]> ();
		
		return userConfirmFormatMap;
	}
	 
	/**
	 * 인자로 넘어온 맵에서 빈 값을 가진 key를 제거한 복사본을 반환함
	 */
    protected HashMap cleanUserConfirmFormatMap (HashMap map) {
    	// HashMap.clone is shallow: the arrays are shared between the two maps, and only entries
    	// are removed from the copy. Looping over the original's keys while removing from the
    	// clone avoids ConcurrentModificationException.
    	HashMap cleanedMap = (HashMap) map.clone();
        Set keys = map.keySet();
        
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
           Object key = it.next();
           Object value = map.get(key);
           if (value instanceof String) {
        	   String strValue = (String) value;
        	   if (strValue.length() == 0)
        		   cleanedMap.remove (key);
           }
           else if (value instanceof String[]) {
        	   String[] strValues = (String[]) value; 
	           if (strValues.length == 0)
	        	   cleanedMap.remove (key);
	           else {
	        	   // An array is removed only when every element is null or empty. For example,
	        	   // {"", null} is dropped, while {"", "x"} is kept whole, including its empty
	        	   // element.
	        	   boolean needDelete = true;
	        	   for (int i = 0; i < strValues.length; i++) {
	        		   if (strValues[i] != null && strValues[i].length() > 0) {
	        			   needDelete = false;
	        		   }
	        	   }
	        	   
	        	   if (needDelete) {
	        		   cleanedMap.remove (key);
	        	   }
	           }
           }
        }
         
        return cleanedMap;
    }
    
	/**
	 * 서명자의 RandomNonce값 추출
	 */	
	protected String getNonce (String nonceKeyName) {
		// Returns null when neither key is found or when the encoding is unsupported.
		String nonce = null;
		String signedRawData = getSignedRawData();

		HashMap map = null;
		String keyName = null;
		// The built-in nonce key takes priority over the caller's name. indexOf matches the key
		// anywhere in the text, even inside another value.
		int idx = signedRawData.indexOf("__DELFINO_NONCE");
		
		if (idx != -1)
			keyName = "__DELFINO_NONCE";
		else {
			idx = signedRawData.indexOf(nonceKeyName);
			
			if (idx != -1) {
				keyName = nonceKeyName;
			}
		}
		
		// An empty nonceKeyName makes indexOf return 0. This check then rejects it instead of
		// parsing from the start.
		if (keyName != null && keyName.getBytes().length != 0) {
			map = new HashMap();
			String tmp = signedRawData.substring (idx, signedRawData.length());
			
			try {
				RequestUtil.parseParameters(map, tmp, encoding);
				nonce = getSignedParameter(map, keyName);
			} 
			catch (UnsupportedEncodingException e)
			{}
		}
		
		return nonce;
	}	
	
	protected String [] getSignedParameterValues (Map map, String name) {
        // Normalizes a map value to an array: String becomes a one-element array, other objects
        // become their toString, and a missing key gives null.
        Object value = map.get(name);
        
        if (value == null)
            return null;
        else if (value instanceof String[])
            return ((String []) value);
        else if (value instanceof String) {
            String values[] = new String[1];
            values[0] = (String) value;
            return (values);
        }
        else {
            String values[] = new String[1];
            values[0] = value.toString();
            return (values);
        }
    }
	
	protected String getSignedParameter (Map map, String key) {
        // Only the first element of an array value is returned, so a repeated key yields the value
        // that came first.
        Object value = map.get(key);
        
        if (value == null)
            return null;
        else if (value instanceof String[])
            return ((String []) value)[0];
        else if (value instanceof String)
            return (String) value;
        else
            return value.toString();
    }
	
	protected abstract Enumeration getSignedParameterNames ();
	
	protected abstract Map getSignedParameterMap();
	protected abstract String [] getSignedParameterValues (String name);
	protected abstract String getSignedParameter (String name);
	

	protected abstract String getCertStoreMediaType();

	/**
	 * name=value&name=value 형태의 문자열을 URL 디코딩하여 name별 value 배열 맵으로 반환
	 */
	protected HashMap<String, String[]> parseUserConfirmFormat (String userConfirmFormat, String encoding) throws CryptoException {
		// Splits on "&" and then on "=". Only exactly two parts count as name and value, so "a",
		// "a=" and "a=b=c" all store an empty value. For example, "x=1&x=2&y" gives {x:[1,2],
		// y:[""]}.
		HashMap<String, String[]> ret = new HashMap<String, String[]>();
		if (userConfirmFormat != null && userConfirmFormat.length() > 0) {
			String[] formats = userConfirmFormat.split("&");
			for (int i = 0; i < formats.length; i++) {
				String[] namevalue = formats[i].split("=");
				try {
					String name = URLDecoder.decode(namevalue[0], encoding);
					if (namevalue.length == 2) {
						String value = null;
						value = URLDecoder.decode(namevalue[1], encoding);
						putMapEntry(ret, name, value);
					}
					else {
						putMapEntry(ret, name, "");
					}
				}
				catch (UnsupportedEncodingException e) {
					// If the encoding is unsupported, the error is printed and that pair is
					// skipped, so the result can be partial rather than failing.
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Map객체 저장 시 이미 key가 존재한다면 
	 * value 배열 중 마지막 위치에 값 저장 
	 */
	protected static void putMapEntry (HashMap<String, String[]> map, String name, String value) {
		// Each repeated name grows the array by one and keeps the insertion order, so the first
		// value stays at index 0.
		String oldValues[] = null, newValues[] = null;

		oldValues = map.get(name);
		if (oldValues == null) {
			newValues = new String[1];
			newValues[0] = value;
		}
		else {
			newValues = new String[oldValues.length + 1];
			System.arraycopy (oldValues, 0, newValues, 0, oldValues.length);
			newValues[oldValues.length] = value;
		}
		map.put(name, newValues);
	}
	
	protected byte[] getEncoded() {
		return pkcs7VerifyProcessor.getEncoded();
	}
	
	protected Map<String, byte[]> getMessageDigestMap() {
		return pkcs7VerifyProcessor.getMessageDigestMap();
	}
	
	protected CertStore getCertStore () {
		return pkcs7VerifyProcessor.getCertStore();
	}
}
