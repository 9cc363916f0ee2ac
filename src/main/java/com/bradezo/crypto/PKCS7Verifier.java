package com.bradezo.crypto;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import com.bradezo.util.Base64;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description*: PKCS7 서명값을 검증하는 기능을 제공하는 클래스</p>
 */
public class PKCS7Verifier {

	public static final String PKCS7_NAME = "PKCS7";
	public static final String CERT_STORE_MEDIA_TYPE_NAME = "__CERT_STORE_MEDIA_TYPE";
	public static final String USER_CONFIRM_FORMAT_NAME = "__USER_CONFIRM_FORMAT";
	public static final String DELFINO_NONCE_NAME  = "__DELFINO_NONCE";

    /**
     * Every accessor below delegates to this processor, which each constructor sets exactly once,
     * so a failed parse ends in CryptoException before any accessor can run.
     */
    private PKCS7VerifierProcessor pkcs7VerifierProcessor = null;


    /**
     * @param pkcs7 PKCS7 SignedData
     * @throws CryptoException
     */
    public PKCS7Verifier(String pkcs7) throws CryptoException{
    	pkcs7VerifierProcessor = new PKCS7VerifierProcessor(pkcs7);
    }

    /**
     * @param pkcs7 PKCS7 SignedData
     * @param encoding pkcs7 인코딩 타입
     * @throws CryptoException
     */
    public PKCS7Verifier(String pkcs7, String encoding) throws CryptoException{
    	pkcs7VerifierProcessor = new PKCS7VerifierProcessor(pkcs7, encoding);
    }

    /**
     * <p>Description : pkcs7 데이터를 얻는다.</p>
     * <p>Details : HttpServletRequest의 PKCS7 파라미터값 획득</p>
     * @param req HttpServletRequest 객체
     * @throws CryptoException
     */
    public PKCS7Verifier(HttpServletRequest req) throws CryptoException{
    	pkcs7VerifierProcessor = new PKCS7VerifierProcessor(req);
    }

    /**
     * <p>Description : pkcs7 데이터를 얻는다.</p>
     * <p>Details : HttpServletRequest의 PKCS7 파라미터값 획득</p>
     * @param req HttpServletRequest 객체
     * @param encoding pkcs7 인코딩 타입
     * @throws CryptoException
     */
    public PKCS7Verifier(HttpServletRequest req, String encoding) throws CryptoException {
    	pkcs7VerifierProcessor = new PKCS7VerifierProcessor(req, encoding);
    }


    /**
     * 전자서명대상 데이터가 SignedData 내부에 포함되지 않을 경우 생성자
     * @param pkcs7 Signature value
     * @param content message digest 대상
     * @throws CryptoException
     */
    public PKCS7Verifier(String pkcs7, CMSProcessable content) throws CryptoException {
    	pkcs7VerifierProcessor = new PKCS7VerifierProcessor(pkcs7, content);
    }

    /**
     * detached 여부를 받는 생성자
     * @param pkcs7
     * @param encoding
     * @param isDetached
     * @throws CryptoException
     */
    public PKCS7Verifier(String pkcs7, String encoding, boolean isDetached) throws CryptoException {
    	pkcs7VerifierProcessor = new PKCS7VerifierProcessor(pkcs7, encoding, isDetached);
    }

    /**
     * Signed Data에 포함된 CertStore(인증서 검증을 위해 정의된 인증서) 객체를 리턴한다.
     * @return certStore
     */
    public CertStore getCertStore() {
    	return pkcs7VerifierProcessor.getCertStore();
    }

    /**
     * Signed Data에 포함된 CertStore(인증서 검증을 위해 정의된 인증서) 데이터가 포함된 타입을 리턴한다.
     * @return certStore mediaType CertStore Media Type
     */
    public String getCertStoreMediaType() {
    	return pkcs7VerifierProcessor.getCertStoreMediaType();
    }

    public byte[] getEncoded() {
    	return pkcs7VerifierProcessor.getEncoded();
    }

    /**
     * Signed Data 중 사용자확인 서명 Format를 Map형태로 반환한다.
     * @return userConfirmFormat 사용자 확인 서명 값들이 들어있는 Map (multi-value allow)
     * @throws CryptoException
     */
    public HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException {
    	return pkcs7VerifierProcessor.getMultiValueUserConfirmFormat();
    }

    /**
     * 사용자 확인 서명 응답데이터를 Name에 대해서 반환
     * @param key 사용자 확인 서명에서 가지고 오고자 하는 name
     * @return return value
     */
    public java.lang.String getSignedParameter(java.lang.String key) {
    	return pkcs7VerifierProcessor.getSignedParameter(key);
    }

    /**
     * 사용자 확인 서명에 들어있는 Map으로 반환
     * @return pkcs7VerifierProcessor.getSignedParameterMap()
     */
    public java.util.Map getSignedParameterMap() {
    	return pkcs7VerifierProcessor.getSignedParameterMap();
    }

    /**
     * 사용자 확인 서명에 들어있는 Name들의 Enumeration형태로 반환
     * @return pkcs7VerifierProcessor.getSignedParameterNames()</br>
     */
    public java.util.Enumeration getSignedParameterNames() {
    	return pkcs7VerifierProcessor.getSignedParameterNames();
    }

    /**
     * 사용자 확인 서명 응답데이터를 Name에 대해서 반환(multi-value allow)
     * @param name
     * @return pkcs7VerifierProcessor.getSignedParameterValues(name)
     */
    public String[] getSignedParameterValues(java.lang.String name) {
    	return pkcs7VerifierProcessor.getSignedParameterValues(name);
    }


    /**
     * P7 중 SignedData에 데이터가 포함된 경우 해당 데이터를 리턴한다.
     * @return pkcs7VerifierProcessor.getSignedRawData()
     */
    public String getSignedRawData() {
    	return pkcs7VerifierProcessor.getSignedRawData();
    }

    /**
     * 서명자의 X509Certificate를 반환
     * @return pkcs7VerifierProcessor.getSignerCertificate()
     */
    public java.security.cert.X509Certificate getSignerCertificate() {
    	// fixSigAlg is applied before the certificate is handed to the caller.
    	CertUtil.fixSigAlg(pkcs7VerifierProcessor.getSignerCertificate());
    	return pkcs7VerifierProcessor.getSignerCertificate();
    }

    /**
     * <p>Description : signedData 전자서명 검증에 사용된 서명자 인증서 정보 획득</p>
     * <p>Details : SignedData에서 서명자 인증서를 추출</p>
     * @return X509Certificate[]
     */
    public X509Certificate[] getSignerCertificates() {
    	X509Certificate[] certs = pkcs7VerifierProcessor.getSignersCertificate();
    	// Each certificate is adjusted in place by fixSigAlg, and the same array is then returned.
    	for ( X509Certificate cert : certs ) {
    		CertUtil.fixSigAlg(cert);
    	}
    	return certs;
    }

    public List<SignerInfoResult> getSignerInfoResults() {
    	return pkcs7VerifierProcessor.getSignerInfoResults();
    }

    /**
     * Signed Data 중 사용자확인 서명 Format를 Map형태로 반환한다.
     * @return userConfirmFormat
     * @throws CryptoException
     */
    public HashMap<String, String> getUserConfirmFormat() throws CryptoException {
    	return pkcs7VerifierProcessor.getUserConfirmFormat();
    }


    public boolean verifyUserConfirmFormat(HashMap expectedMap) throws CryptoException {
    	return pkcs7VerifierProcessor.verifyUserConfirmFormat(expectedMap);
    }

    /**
     * Signed Data 중 사용자 확인 서명 Format을 Raw한 형태로 반환한다.
     * @return userConfirmFormat 전자서명 Raw Data
     * @throws CryptoException
     */
    public String getUserConfirmFormatRawData() throws CryptoException {
    	return pkcs7VerifierProcessor.getUserConfirmFormatRawData();
    }

    /**
     * 원본데이터를 반환한다.
     * @return originSignedRawData
     */
    public String getOriginSignedRawData() {
    	return pkcs7VerifierProcessor.getOriginSignedRawData();
    }

    /**
     * 딜피노 논스값을 반환
     * @return pkcs7VerifierProcessor.getDelfinoNonce()
     * @throws CryptoException
     */
    public String getDelfinoNonce() throws CryptoException{
    	return pkcs7VerifierProcessor.getDelfinoNonce();
    }

    /**
     * <p>Description : nonce 값을 반환</p>
     * <p>Details : 사용자가 정의한 key값을 가지고 있는 nonce 값을 반환</p>
     * @return nonce value
     * @throws CryptoException
     */
    public String getNonce(String nonceKeyName) throws CryptoException{
    	return pkcs7VerifierProcessor.getNonce(nonceKeyName);
    }

    /**
     * <p>Description : messageDigest 값을 반환</p>
     * <p>Details : SignedData의 MessageDigest값을 byte[]로 Map에 담아 반환</p>
     * @return messageDigestMap
     */
    public Map<String, byte[]> getMessageDigestMap() {
    	return pkcs7VerifierProcessor.getMessageDigestMap();
    }


    /**
     * <p>Description : VID난수 값을 반환한다.</p>
     * <p>Details : VID난수 값을 반환한다. unsigned attribute에 들어있다면 Base64값으로 반환하며,
     * 없으면 null을 반환한다.</p>
     * @return VIDRandom (Base64 인코딩된 값)
     */
    public String getVidRandom() {
    	// Signers are scanned in list order, and the first one that yields an IDN/R pair decides
    	// the result; later signers are ignored.
    	List<SignerInfoResult> signerInfoResultList = getSignerInfoResults();
    	List<String> idnAndVidRandomList = null;
    	String b64VidRandom = null;

		// A null or empty signer list gives null, the same result as when no signer carries the
		// attribute.
		if ( signerInfoResultList != null && signerInfoResultList.size() > 0 ) {
			for ( SignerInfoResult signerInfoResult : signerInfoResultList ) {
				idnAndVidRandomList = extractIdnAndRvalueFromSignerInfo(signerInfoResult);
				if ( idnAndVidRandomList != null ) {
					break;
				}
			}

			if ( idnAndVidRandomList != null ) {
				// Index 1 is the Base64 R value; index 0 (the IDN) is not used here.
				b64VidRandom = idnAndVidRandomList.get(1);
			}
			return b64VidRandom;
		} else {
			return null;
		}
    }


    /**
     * 동일인 확인 서명이거나 VID서명인 경우 IDN 과 R-VALUE값을 반환한다.
     * @param signerInfoResult
     * @return 전자서명으로부터 추출된 IDN과 R값에 대한 List
     */
    public static final List<String> extractIdnAndRvalueFromSignerInfo(SignerInfoResult signerInfoResult) {
    	List<String> result = null;
    	String idn = null;
    	String vidRandom = null;

		// The loop stops at the first matching attribute type, so only one IDN/R pair is read per
		// signer.
		List<String> attTypeList = signerInfoResult.getAttributeTypes(true);
		boolean existIdnAndRValue = false;
		if (attTypeList != null && attTypeList.size() > 0) {
			for (String attrType : attTypeList) {
				if (existIdnAndRValue) break; //해당 서명 값이 있으면 바로 빠져 나옴.
				// IDN 및 R값 존재유무 판단
				if ("1.2.410.200005.1.10.1".equalsIgnoreCase(attrType)) {
					Attribute attr =
						signerInfoResult.getUnsignedAttribute(attrType);
					// Only the first value in the attribute's value set is read; a set with no
					// values leaves the flag false and the method returns null.
					ASN1Set asn1Set = attr.getAttrValues();
					Enumeration<?> en = asn1Set.getObjects();
					if (en.hasMoreElements()) {
						Object obj = en.nextElement();
						// The value must be an OCTET STRING whose contents are themselves a DER
						// SEQUENCE; the BouncyCastle getInstance calls throw
						// IllegalArgumentException when the encoding does not match.
						ASN1OctetString octStr = DEROctetString.getInstance(obj);
						ASN1Sequence seq = DERSequence.getInstance(octStr.getOctets());
						// Element 0 must be a PrintableString (the IDN) and element 1 a BIT STRING
						// (the R value), so the sequence needs at least two elements.
						DERPrintableString _idn = DERPrintableString.getInstance(seq.getObjectAt(0));
						idn = _idn.getString();
						DERBitString _rValue = DERBitString.getInstance(seq.getObjectAt(1));
						// Only the BIT STRING content bytes are encoded, without its pad-bit
						// count, e.g. 20 content bytes become a 28-character Base64 string.
						vidRandom = Base64.encode(_rValue.getBytes());
						existIdnAndRValue = true;
					}
				}
			}
		}

		// The list is built only on a match, so callers can treat null as "no IDN/R attribute" and
		// otherwise rely on get(0) being the IDN and get(1) being the Base64 R value.
		if (existIdnAndRValue) {
			result = new ArrayList<String>();
			result.add(0, idn);
			result.add(1, vidRandom);
		}
		return result;
    }
}
