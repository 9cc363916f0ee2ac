/*
 * Verifies a PKCS#7/CMS signed message and then serves the signed content as query-style
 * parameters, nonces and a user-confirmation format. The verify method takes the message stream
 * and relies on fields set beforehand (cmsProcessable, isDetached, encodedData, encoding); it
 * parses the structure in one of three modes and checks each signer with a public key taken from
 * its certificate, building KCDSA keys specially. On success it stores the signer certificates,
 * the embedded signed content and a result object. The accessors after that lazily parse
 * signedContent into the parameters map and cache the user-confirm-format map, so they need
 * signedContent to be filled first.
 */
package com.bradezo.crypto.pkcs7;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.RequestUtil;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.cms.SignerInfoVerifier;
import com.bradezo.crypto.cms.SignerInfoVerifierImpl;
import com.bradezo.crypto.kcdsa.KCDSAKeyUtil;
import com.bradezo.crypto.kcdsa.KCDSAParameterException;
import com.bradezo.crypto.kcdsa.KCDSAPublicKeyParameters;
import com.bradezo.crypto.kcdsa.key.KCDSAPublicKeyImpl;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.util.Store;
import com.bradezo.util.CMSSignedDataUtils;
import com.bradezo.vpcg.VpcgSignResult;
import com.bradezo.vpcg.VpcgSignResultService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PKCS7 서명을 검증하고, 서명된 원문과 파라미터를 제공한다.
 */
public abstract class PKCS7VerifyProcessor {
	static {
        // Registers the BradezoProvider with the JCA when the class loads, before any instance
        // runs the certificate conversion and signature checks below that ask for the "Bradezo"
        // provider by name.
        Security.addProvider(new BradezoProvider());
    }
	
    // for supportting delfino
    protected static final String                                                DELFINO_NONCE                                  = "__DELFINO_NONCE";                                  //default delfinoNonce key name
    private static final String                                                  USER_CONFIRM_FORMAT                            = "__USER_CONFIRM_FORMAT";

    /**
     * Filled by getMultiValueUserConfirmFormat with the parsed and cleaned user-confirm-format
     * entries; while no format is found it stays null, so the raw data is searched again on each
     * call.
     */
    HashMap<String, String[]>                  userConfirmFormatMap;                                 // for parameter-retaining and cache
    
	static final String SIGNED_DATA_PROVIDER_KAKAO = "kakao"; 
	static final String SIGNED_DATA_PROVIDER_TOSS = "toss";
	static final String SIGNED_DATA_PROVIDER_NAVER = "naver";
	static final String SIGNED_DATA_PROVIDER_PASS = "pass";
	static final String SIGNED_DATA_PROVIDER_PAYCO = "payco";
	static final String SIGNED_DATA_PROVIDER_NAVER2 = "naver2";
	static final String SIGNED_DATA_PROVIDER_KAKAOTALK = "kakaotalk";
	public static final String SIGN_TYPE_AUTH_VALUE = "AUTH";
	public static final String SIGN_TYPE_CONFIRM_VALUE = "CONFIRM";
	public static final String SIGN_TYPE_SIMPLE_VALUE = "SIMPLE";
	public static final String SIGN_TYPE_LOGIN_VALUE = "LOGIN";
	public static final String SIGN_TYPE_AUTH2_VALUE = "AUTH2";
	
	static final String EXTRACT_SIGNED_RAW_DATA_FOR_KEY_NAME_TOSS = "identifier";
	static final String EXTRACT_SIGNED_RAW_DATA_FOR_KEY_NAME_NAVER_TEXT = "text";
	static final String EXTRACT_SIGNED_RAW_DATA_FOR_KEY_NAME_NAVER_DATA = "data";
	static final String EXTRACT_SIGNED_RAW_DATA_FOR_KEY_NAME_KAKAOTALK_DATA = "data";
	 
	static final String EXTRACT_SIGNED_RAW_DATA_FOR_VALUE_KEY_NAME_NAVER_DATA = "내용";

	/**
	 * Full encoded signed message; getEncoded returns it, and in detached mode
	 * buildMessageDigestMap parses it again to read each signer's message-digest attribute.
	 */
	protected byte[] encodedData;
	/**
	 * Signed bytes that every text accessor decodes; verify sets it only in encapsulated mode, and
	 * while it is null the parsing accessors throw IllegalStateException.
	 */
	protected byte[] signedContent;
	
	/**
	 * Charset name used both to turn signedContent into a string and to URL-decode parameter names
	 * and values.
	 */
	protected String encoding;
	/**
	 * Holds the outcome of the most recently checked signer only, not of the whole message.
	 */
	protected boolean verified = false;
	/**
	 * Raw map from parameter name to value(s); stays null until the first parameter accessor calls
	 * parseParameter.
	 */
	protected HashMap                            parameters;

	/**
	 * One slot per signer, filled from index 0 in signer order by verify as each signature passes.
	 */
	protected X509Certificate[]                  certs;
	protected CertStore                          certsAndCrls;         //모든 crl과 signers cert가 담긴다.

	protected String                             userConfirmFormatValue                         = null;

	/**
	 * When set, content supplied apart from the signature; verify then builds CMSSignedData from
	 * it plus the stream and leaves signedContent untouched.
	 */
	protected CMSProcessable cmsProcessable;
	/**
	 * Success entries appended by verify; the list is created once per instance, so results add up
	 * if verify runs more than once.
	 */
	protected List<SignerInfoResult> signerInfoResults = new ArrayList<SignerInfoResult>();

    /**
     * Per digest-algorithm OID, the message digest each signer signed; built by
     * buildMessageDigestMap, either in verify's detached branch or lazily by getMessageDigestMap.
     */
    private Map<String, byte[]> messageDigestMap;
    /**
     * Selects the digest-map parsing branch in verify when cmsProcessable is null; it also keeps
     * signedContent from being filled there.
     */
    protected boolean isDetached = false;
    protected PKCS7VerifyResult                  pkcs7VerifyResult;
    
    //CI, VID 추출을 위한 인자 
    
    protected Map<String, Object> vpcgRawResult = null;
    protected SignedDataProvider signedDataProvider = null;
    protected String pkcs7RawMessage = null;
    protected String vidRandom = null;
    protected String ci = null;
    protected VpcgSignResult vpcgSignResult = null;
    protected VpcgSignResultService vpcgSignResultService;
    
    public byte[] getEncoded() {
        return encodedData;
    }
	
    /**
     * Implemented by subclasses to load the signed message; verify reads cmsProcessable,
     * isDetached, encodedData and encoding, so those must be in place before verify runs.
     */
    abstract void init(String providerName, String signedMessage)
            throws CryptoException;

    /**
     * Parses the signed data, checks every signer and records the results; it throws
     * CryptoException when parsing fails, when any signer fails, or when there are no signers.
     * Only after all of that passes does it set signedContent and pkcs7VerifyResult.
     */
    protected void verify(InputStream is) throws CryptoException {
        boolean verifyResult = true;
        List<SignerInfoResult> verifyFailedSignerResultList = new ArrayList<SignerInfoResult>();
        ASN1InputStream aIn = new ASN1InputStream(is);
        CMSSignedData cmsSignedData = null;
        try {
            // Mode 1: external content is given, so CMSSignedData reads the signature structure
            // straight from the raw stream, not through aIn.
            if (cmsProcessable != null) {
                // Content정보가 별도로 제공된다.
                cmsSignedData = new CMSSignedData(cmsProcessable, is);
            } else {
	            // Mode 2: no content is available, so the signature is checked against the digests
	            // taken from the signers' own signed attributes in encodedData.
	            if (isDetached) {
	                messageDigestMap = buildMessageDigestMap(encodedData);
	                cmsSignedData = new CMSSignedData(messageDigestMap, encodedData);
	            } else {
	                // Mode 3: the content is embedded; one ASN.1 object read from the stream
	                // becomes the ContentInfo.
	                cmsSignedData = new CMSSignedData(ContentInfo.getInstance(aIn.readObject()));
	            }
            }
            // Closing aIn also closes the underlying stream, so callers cannot reuse it after
            // verify.
            aIn.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR, "PKCS7 데이타를 파싱하는데 문제가 발생했습니다.", e);
        }

        // Certificates carried inside the message; getX509Cert looks up each signer's certificate
        // here by signer identifier.
        Store store = cmsSignedData.getCertificates();
        try {
        	certsAndCrls = CMSSignedDataUtils.getCertStore(cmsSignedData);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new CryptoException(CryptoException.PKCS7_VERIFY_NOT_FOUND_COLLECTION_TYPE_ERROR, "Bradezo Provider에서 Collection알고리즘을 발견하지 못했습니다 .", e);
        }

        SignerInformationStore signers = cmsSignedData.getSignerInfos();
        Collection signerCollection = signers.getSigners();
        Iterator signerIt = signerCollection.iterator();
        int signersCount = signerCollection.size();
        // Sized before any check runs; the array is only returned when verify succeeds, and that
        // needs every signer to pass, so at that point every slot is filled.
        certs = new X509Certificate[signersCount];
        int idx = 0;
        // Each failure case records a SignerInfoResult with its own error code and continues, so
        // one bad signer does not stop the others from being examined.
        while (signerIt.hasNext()) {
            SignerInformation signer = (SignerInformation) signerIt.next();
            X509Certificate x509Cert = null;
            PublicKey pubKey;
            // 서명인증서용 X509Certificate반환
            try {
                // A missing certificate comes back as a CertificateException and is recorded as a
                // certificate-extraction failure for this signer.
                x509Cert = getX509Cert(store, signer);
            } catch (CertificateException e) {
                e.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR, "인증서 추출 중 에러가 발생했습니다. ",
                    null, null, signer, e);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            }
            try {
                TBSCertificate tbsCertificate = TBSCertificate.getInstance(x509Cert
                    .getTBSCertificate());
                // Keys whose algorithm OID matches either KCDSA identifier are rebuilt from the
                // certificate's KCDSA parameters; any other algorithm uses the standard JCA public
                // key from the certificate.
                if (tbsCertificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId()
                    .equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa.getId())
                    || tbsCertificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm()
                        .getId()
                        .equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa1.getId())) {
                    KCDSAPublicKeyParameters pubKeyParams = KCDSAKeyUtil
                        .getKCDSAPublicKeyParams(x509Cert);
                    pubKey = new KCDSAPublicKeyImpl(pubKeyParams);
                } else {
                    pubKey = x509Cert.getPublicKey();
                }
            } catch (CertificateEncodingException e1) {
                e1.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR,
                    "인증서 추출(KCDSA) 중 에러가 발생했습니다.", e1.getMessage(), null, signer, e1);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            } catch (IOException e1) {
                e1.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR,
                    "인증서 추출(KCDSA) 중 에러가 발생했습니다..", e1.getMessage(), null, signer, e1);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            } catch (KCDSAParameterException e1) {
                e1.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR,
                    "인증서 추출(KCDSA) 중 에러가 발생했습니다...", e1.getMessage(), null, signer, e1);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            }

            // 서명 데이타 검증
            try {
                SignerInfoVerifier signerHelper = new SignerInfoVerifierImpl();

                // Each signer is checked by a new SignerInfoVerifierImpl with the key from its own
                // certificate, under the "Bradezo" provider.
                verified = signerHelper.verify(signer, pubKey, "Bradezo");
                if (!verified) {
                    verifyResult = false;
                    SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.SIGN_CHECK_ERROR,
                        "서명 검증에 실패했습니다.", null, x509Cert, signer, null);
                    verifyFailedSignerResultList.add(signerInfoResult);
                    continue;
                }
                // Only signers that pass are stored, and idx moves forward only here, so the
                // certificates stay packed from the start of the array.
                certs[idx++] = x509Cert;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_NOT_FOUND_SIGNATURE_ALGORITHM_ERROR,
                    "알고리즘을 찾을 수 없습니다.", e.getMessage(), x509Cert, signer, e);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_NOT_FOUND_PROVIDER_ERROR,
                    "Provider를 찾을수 없습니다.", e.getMessage(), x509Cert, signer, e);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            } catch (CMSException e) {
                e.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR,
                    "CMS처리에 문제가 있습니다.", e.getMessage(), x509Cert, signer, e);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR,
                    "CMS 라이브러리 처리에 문제가 있습니다.", e.getMessage(), x509Cert, signer, e);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                verifyResult = false;
                SignerInfoResult signerInfoResult = new SignerInfoResult(false, CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR,
                    "CMS 라이브러리 처리에 문제가 있습니다..", e.getMessage(), x509Cert, signer, e);
                verifyFailedSignerResultList.add(signerInfoResult);
                continue;
            }

            // verifyResult never returns to true once a signer fails, so signers after the first
            // failure are not added to signerInfoResults even if they pass.
            if (verifyResult) {
                SignerInfoResult successSignerInfoResult = new SignerInfoResult(true, 0,
                    "검증이 성공적으로 수행되었습니다.", null, x509Cert, signer, null);
                signerInfoResults.add(successSignerInfoResult);
            }
        }

        // An empty signer set also counts as failure; the exception then carries an empty failure
        // list.
        if (!verifyResult || signersCount == 0) {
            CryptoException cryptoException = new CryptoException(CryptoException.SIGN_CHECK_ERROR, "서명 검증에 실패했습니다..");
            cryptoException.setSignerInfoResults(verifyFailedSignerResultList);
            throw cryptoException;
        }

        // Only embedded content can be extracted here; with external content or in detached mode,
        // signedContent keeps whatever value it had before.
        if (cmsProcessable == null && !isDetached) {
            CMSProcessableByteArray cpb = (CMSProcessableByteArray) cmsSignedData.getSignedContent();
            signedContent = (byte[]) cpb.getContent();
        }

        // Built last, so the factory sees signedContent, certs and signerInfoResults as they stand
        // after verification succeeds.
        pkcs7VerifyResult = PKCS7VerifyResultFactory.getPKCS7VerifyResult(this, encoding); //결과 객체 생성
        
    }

    /**
     * 서명된 파라미터 중 __USER_CONFIRM_FORMAT의 값을 반환한다.
     * 
     * @return __USER_CONFIRM_FORMAT 파라미터에 대한 string value, 없으면 null
     * @throws CryptoException
     *         [-501] __USER_CONFIRM_FORMAT key가 중복될 때 발생한다.
     */
    public String getUserConfirmFormatRawData() throws CryptoException {
        // Reads the parsed parameters, so it needs signedContent; it returns null when the key is
        // absent and throws when the key occurs more than once.
        String[] signedParamValues = getSignedParameterValues(USER_CONFIRM_FORMAT);
        String userConfirmFormats = null;
        if (signedParamValues == null) {
            return null;
        }
        if (signedParamValues.length > 1) {
            throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of " + USER_CONFIRM_FORMAT);
        }
        userConfirmFormats = signedParamValues[0];
        return userConfirmFormats;
    }
    
    /**
     * 서명데이터 원문에서 __USER_CONFIRM_FORMAT, __CERT_STORE_MEDIA_TYPE, __DELFINO_NONCE 이후를
     * 제거한 데이터를 반환한다.
     * @return 
     */
    public String getOriginSignedRawData() {
        // These three keys act as trailing markers; everything from the earliest of them onward is
        // cut off.
        String queryParamString = getSignedRawData();
        List<String> excludedKeyList = new ArrayList<String>();
        excludedKeyList.add(USER_CONFIRM_FORMAT);
        excludedKeyList.add("__CERT_STORE_MEDIA_TYPE");
        excludedKeyList.add(DELFINO_NONCE);          
        
        return getOriginSignedRawData(queryParamString, excludedKeyList);
    }

    /**
     * Each key found cuts the string just before the character in front of it. For
     * "a=1&b=2&__DELFINO_NONCE=x" the key starts at 8, so the cut is at 7 and leaves "a=1&b=2". A
     * key at position 0 gives -1, which Math.max turns into 0 and so an empty string.
     */
    protected String getOriginSignedRawData(String signedData,
        List<String> excludedKeyList) {
        String originSignedRawData = new String(signedData);
        for (int i = 0; i < excludedKeyList.size(); i++) {
            if (originSignedRawData.contains(excludedKeyList.get(i))) {
                int idx = originSignedRawData.indexOf(excludedKeyList.get(i)) - 1;
                originSignedRawData = originSignedRawData.substring(0, Math.max(idx, 0));
            }
        }
        return originSignedRawData;
    }

    /**
     * Lazy step used by the parameter accessors; it fails when signedContent was never set, for
     * example with external content.
     */
    protected void parseParameter() throws UnsupportedEncodingException {
        if (signedContent == null)
            throw new IllegalStateException("Stream mode does NOT support this call");
        String queryParamString = new String(signedContent, encoding);

        parameters = new HashMap();
        RequestUtil.parseParameters(parameters, queryParamString, encoding);
    }

    /**
     * Turns a format such as "name=value&other" into a multi-value map after URL-decoding with the
     * instance encoding. A part without exactly one '=' ("other", "a=" or "a=b=c") is stored with
     * an empty-string value. A part whose decoding throws UnsupportedEncodingException is skipped
     * after its stack trace is printed.
     */
    protected HashMap<String, String[]> parseUserConfirmFormat(String userConfirmFormat)
        throws CryptoException {
        HashMap<String, String[]> ret = new HashMap<String, String[]>();
        // 파라미터명= 파라미터값 OR 파라미터명 패턴
        if (userConfirmFormat == null || userConfirmFormat.length() <= 0)
            return ret;

        String[] formats = userConfirmFormat.split("&");
        for (int i = 0; i < formats.length; i++) {
            String[] namevalue = formats[i].split("=");
            try {
                String name = URLDecoder.decode(namevalue[0], encoding);
                if (namevalue.length == 2) {
                    String value = null;
                    value = URLDecoder.decode(namevalue[1], encoding);
                    putMapEntry(ret, name, value);
                } else
                    putMapEntry(ret, name, "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /*
     * Appends a value to the values of the name; a key without value gets an empty string.
     */
    protected static void putMapEntry(HashMap<String, String[]> map, String name, String value) {
        // Keeps insertion order: putting "a"→"1" and then "a"→"2" leaves ["1","2"] under "a". Each
        // call copies the old array into a new one that is one slot longer.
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

    /*
     * This method removes the keys that are empty value from a map.
     */
    protected HashMap cleanUserConfirmFormatMap(HashMap map) {
        // Removes from a shallow clone while iterating the original's keys, which avoids
        // ConcurrentModificationException. Values that are neither String nor String[] are always
        // kept.
        HashMap cleanedMap = (HashMap) map.clone();
        Set keys = map.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = map.get(key);
            if (value instanceof String) {
                String strValue = (String) value;
                if (strValue.length() == 0)
                    cleanedMap.remove(key);
            } else if (value instanceof String[]) {
                // A String[] is dropped when it holds no non-null, non-empty entry: ["", null] is
                // removed, ["", "x"] is kept. A zero-length array is removed by both checks.
                String[] strValues = (String[]) value;
                if (strValues.length == 0) {
                    cleanedMap.remove(key);
                }
                boolean needDelete = true;
                for (int i = 0; i < strValues.length; i++) {
                    if (strValues[i] != null && strValues[i].length() > 0) {
                        needDelete = false;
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
     * getSignedRawData Return the signed content as a string decoded with the configured encoding.
     */
    public String getSignedRawData() {
        try {
            if (signedContent == null)
                throw new IllegalStateException("Stream mode does NOT support this call");
            return new String(signedContent, encoding);
        } catch (UnsupportedEncodingException ue) {
            // If the configured charset name is not supported, the bytes are decoded with the
            // platform default charset instead of failing.
            return new String(signedContent);
        }
    }
    
    /**
     * Returns the internal array itself, so changes made by a caller show up in every later
     * decoding.
     */
    public byte[] getSignedRawDataBytes() {
        return this.signedContent;
    }

    /**
     * verify if a countersigned userConfirmFormat and a expectedMap are equal
     * A value of the expectedMap may be a String or a String array.
     * 
     * @param expectedMap
     * @return
     * @throws CryptoException
     */
    public boolean verifyUserConfirmFormat(HashMap expectedMap) throws CryptoException {
        // Both sides are compared after empty-valued keys are removed, so {a:"1", b:""} matches a
        // signed format of just a=1: b is dropped, both sizes are 1, and ["1"] equals ["1"].
        HashMap<String, String[]> originalMap = getMultiValueUserConfirmFormat();

        //remove the key that has empty value from expected map 
        //for prevening trivial compare failure in not-null expected map case 
        expectedMap = cleanUserConfirmFormatMap(expectedMap);

        // Reference equality can only hold when the same map object is passed in; the usual path
        // is the key-by-key comparison below.
        if (expectedMap == originalMap)
            return true;

        if (expectedMap.size() != originalMap.size())
            return false;

        try {
            Set<String> keys = (Set<String>) expectedMap.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                String[] originalValueArray = originalMap.get(key);
                Object expectedValueObject = expectedMap.get(key);
                String[] expectedValueArray;
                // A plain String expected value is treated as a one-element array. Arrays are
                // compared element by element and in order, so ["1","2"] does not match ["2","1"].
                if (expectedValueObject instanceof String) {
                    expectedValueArray = new String[1];
                    expectedValueArray[0] = (String) expectedValueObject;
                } else if (expectedValueObject instanceof String[]) {
                    expectedValueArray = (String[]) expectedValueObject;
                } else {
                    return false;
                }
                if (!Arrays.equals(originalValueArray, expectedValueArray))
                    return false;
            }
        } catch (NullPointerException e) {
            // Any NullPointerException thrown during the comparison is reported as a mismatch
            // instead of being propagated.
            return false;
        }
        return true;
    }

    /**
     * __USER_CONFIRM_FORMAT의 각 파라미터를 단일 값 Map으로 반환한다.
     * 값이 여러 개인 파라미터가 있으면 [-502] CryptoException이 발생한다.
     */
    public HashMap<String, String> getUserConfirmFormat() throws CryptoException {
        // Flattens the multi-value map; any key with more or fewer than one value stops the call
        // with USER_CONFIRM_FORMAT_ERROR.
        HashMap<String, String[]> multiValueUserFormatMap = getMultiValueUserConfirmFormat();
        HashMap<String, String> singleValueUserFormatMap = new HashMap<String, String>();
        Set<String> keys = multiValueUserFormatMap.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String[] values = multiValueUserFormatMap.get(key);
            if (values.length != 1)
                throw new CryptoException(CryptoException.USER_CONFIRM_FORMAT_ERROR, key + " has multi values " + Arrays.toString(values));
            singleValueUserFormatMap.put(key, values[0]);
        }
        return singleValueUserFormatMap;
    }

    /**
     * May contain a key which has nullable value. This method ignore the key
     * 
     * @return
     * @throws CryptoException
     */
    public HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException {
        // The raw data is parsed as a query string starting from the first occurrence of
        // __USER_CONFIRM_FORMAT. The value of that key is itself an &-separated name=value list,
        // which parseUserConfirmFormat splits and cleanUserConfirmFormatMap prunes. Only a
        // successfully parsed map is cached.
        if (userConfirmFormatMap == null) {
            String signedRawData = getSignedRawData();
            int idx = signedRawData.indexOf(USER_CONFIRM_FORMAT);
            HashMap map = null;
            if (idx == -1) {
                return new HashMap<String, String[]>();
            } else {
                map = new HashMap<String, String[]>();
                String tmp = signedRawData.substring(idx, signedRawData.length());
                try {
                    RequestUtil.parseParameters(map, tmp, this.encoding);
                } catch (UnsupportedEncodingException e) {
                    // An unsupported encoding returns null instead of a map, and nothing is
                    // cached.
                    return null;
                }
                String[] userConfirmFormats = getSignedParameterValues(map, USER_CONFIRM_FORMAT);
                if (userConfirmFormats == null) {
                    return new HashMap<String, String[]>();
                }
                // Two occurrences of the key after the marker mean the format is ambiguous, so the
                // call fails instead of picking one.
                if (userConfirmFormats.length > 1) {
                    throw new CryptoException(CryptoException.DUPLICATE_USER_CONFIRM_FORMAT_ERROR, "duplicate of " + USER_CONFIRM_FORMAT);
                }
                userConfirmFormatMap = parseUserConfirmFormat(userConfirmFormats[0]);
                userConfirmFormatMap = cleanUserConfirmFormatMap(userConfirmFormatMap);
            }
        }
        return userConfirmFormatMap;
    }    
    
    /**
     * Parses from the first occurrence of __CERT_STORE_MEDIA_TYPE to the end of the raw data and
     * returns that key's first value. It returns null when the key is absent or the encoding is
     * unsupported.
     */
    public String getCertStoreMediaType() {
        String rawData = getSignedRawData();
        HashMap map = null;
        int idx = rawData.indexOf("__CERT_STORE_MEDIA_TYPE");
        if (idx != -1) {
            map = new HashMap();
            String tmp = rawData.substring(idx, rawData.length());
            try {
                RequestUtil.parseParameters(map, tmp, encoding);
                String certMediaTypeValue = getSignedParameter(map,"__CERT_STORE_MEDIA_TYPE");
                return certMediaTypeValue;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else {
            return null;
        }
    }
        
    /**
     * Parses the signed content on first use. It returns the first value when a name repeats, and
     * null when the key is absent or the encoding is unsupported.
     */
    public String getSignedParameter(String key) {
        String value = null;
        if (parameters == null) {
            try {
                parseParameter();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        Object o = parameters.get(key);
        
        if (o == null) {
            value = null;
        } else if (o instanceof String[]) {
        	value = ((String[]) o)[0];
        } else if(o instanceof String) {
        	value = (String) o;
        } else {
        	value = o.toString();
        }
        return value;
    }

    /**
     * Same value normalisation as the public overload, but on a map the caller has already parsed,
     * so it never touches the parameters field.
     */
    protected String getSignedParameter(Map map, String key) {
        String value = null;
        Object o = map.get(key);
        if (o == null) {
            value = null;
        } else if (o instanceof String[]) {
        	value = ((String[]) o)[0];
        } else if(o instanceof String) {
        	value = (String) o;
        } else {
        	value = o.toString();
        }
        return value;
    }

    /**
     * Enumerates the live key set of the parameters map, so changes to that map show up during
     * enumeration.
     */
    public Enumeration getSignedParameterNames() {
        if (parameters == null) {
            try {
                parseParameter();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return new Enumerator(parameters.keySet().iterator());
    }

    /**
     * Wraps a single String, or any other object's toString, in a one-element array, so callers
     * always get an array or null.
     */
    public String[] getSignedParameterValues(String name) {
        if (parameters == null) {
            try {
                parseParameter();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        Object value =  parameters.get(name);
        if (value == null)
            return null;
        else if (value instanceof String[]) {
			return (String[]) value;
        } else if(value instanceof String) {
        	String[] values = new String[1];
        	values[0] = (String) value;
			return values;
        } else {
        	String[] values = new String[1];
        	values[0] = value.toString();
			return values;
        }
    }

    /**
     * Map-based twin of the public method, used by getMultiValueUserConfirmFormat on its own
     * partial parse.
     */
    private String[] getSignedParameterValues(Map map, String name) {
        Object value =  map.get(name);
        if (value == null) {
        	return null;
        } else if (value instanceof String[]) {
			return (String[]) value;
        } else if(value instanceof String) {
        	String[] values = new String[1];
        	values[0] = (String) value;
			return values;
        } else {
        	String[] values = new String[1];
        	values[0] = value.toString();
			return values;
        }
    }

    /**
     * Returns the internal map itself; callers that modify it also change what the other parameter
     * accessors return.
     */
    public Map getSignedParameterMap() {
        if (parameters == null) {
            try {
                parseParameter();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return parameters;
    }

    /**
     * Null until verify has run; afterwards it holds the certificates of the signers that passed,
     * in signer order.
     */
    public X509Certificate[] getSignersCertificate() {
        return certs;
    }    
    
    /**
     * Needs verify to have succeeded, since it reads slot 0 of the array that verify fills.
     */
    public X509Certificate getSignerCertificate() {
        return certs[0];
    }

    public CertStore getCertStore() {
        return certsAndCrls;
    }

    public List<SignerInfoResult> getSignerInfoResults() {
        return signerInfoResults;
    }

    private X509Certificate getX509Cert(Store certStore, SignerInformation signerInfo)
        throws CertificateException {
        // Only the first certificate that matches the signer identifier is used; any further
        // matches are ignored.
        Collection certCollection = certStore.getMatches(signerInfo.getSID());
        Iterator certIt = certCollection.iterator();
        if (!certIt.hasNext()) {
            throw new CertificateException("서명자 인증서가 없습니다.");
        }
        X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
        X509Certificate x509Cert = null;
        // The certificate holder is converted to a JCA X509Certificate through the "Bradezo"
        // provider, which the static block registers.
        x509Cert = new JcaX509CertificateConverter().setProvider("Bradezo").getCertificate(
            certHolder);

        return x509Cert;
    }

    /**
     * delfinoNonce를 구한다.
     * @return
     * @throws CryptoException
     * @see getNonce
     */
    public String getDelfinoNonce() throws CryptoException {
        // Parses from the first occurrence of __DELFINO_NONCE onward. It returns null when that
        // key is absent, and also when the encoding is unsupported, because that exception is
        // ignored.
        String delfinoNonceValue = null;
        String signedRawData = getSignedRawData();
        HashMap<String, String> map = null;
        int idx = signedRawData.indexOf(DELFINO_NONCE);
        if (idx != -1) {
            map = new HashMap<String, String>();
            String tmp = signedRawData.substring(idx, signedRawData.length());
            try {
                RequestUtil.parseParameters(map, tmp, this.encoding);
                delfinoNonceValue = getSignedParameter(map, DELFINO_NONCE);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return delfinoNonceValue;
    }
    
    /**
     * __DELFINO_NONCE takes priority: if it appears anywhere in the raw data, nonceKeyName is
     * ignored. For "x=1&myNonce=abc" with nonceKeyName "myNonce", parsing starts at "myNonce=abc"
     * and returns "abc".
     */
    public String getNonce(String nonceKeyName) {
        String nonce = null;
        String signedRawData = getSignedRawData();
        HashMap<String, String> map = null;
        int idx = signedRawData.indexOf(DELFINO_NONCE);
        String keyName = null;
        if (idx != -1) {
            keyName = DELFINO_NONCE;
        } else {
            idx = signedRawData.indexOf(nonceKeyName);
            if(idx != -1) {
                keyName = nonceKeyName;
            }
        }

        // A key name with no bytes gives null without any parsing.
        if(keyName == null || keyName.getBytes().length == 0) {
            return null;
        }

        map = new HashMap<String, String>();
        String tmp = signedRawData.substring(idx, signedRawData.length());
        try {
            RequestUtil.parseParameters(map, tmp, this.encoding);
            nonce = getSignedParameter(map, keyName);
        } catch (UnsupportedEncodingException e) {
        }

        return nonce;
    }

    /**
     * @return the messageDigestMap
     */
    public Map<String, byte[]> getMessageDigestMap() {
        // Built only on first use; a CMSException leaves the field null, so the next call tries
        // again and this call returns null.
        if (messageDigestMap == null) {
            try {
                messageDigestMap = buildMessageDigestMap(encodedData);
            } catch (CMSException e) {
                e.printStackTrace();
            }
        }
        return messageDigestMap;
    }

    /**
     * Parses encodedData as a complete CMS structure, independent of the stream verify reads, so
     * it depends on encodedData being set.
     */
    protected Map<String, byte[]> buildMessageDigestMap(byte[] encodedData) throws CMSException {
        Map<String, byte[]> hashes = new HashMap<String, byte[]>();
        CMSSignedData signedData = new CMSSignedData(encodedData);
        SignerInformationStore signers = signedData.getSignerInfos();
        for (SignerInformation signer : signers.getSigners()) {
            AttributeTable attributeTable = signer.getSignedAttributes();
            // Exactly one message-digest attribute is required, so a signer with none fails here
            // too, despite the message naming multiple instances.
            ASN1EncodableVector v = attributeTable.getAll(CMSAttributes.messageDigest); //RFC3852, 11.2
            if (v.size() != 1) {
                throw new CMSException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the message-digest attribute");
            }
            Attribute t = (Attribute) v.get(0);
            ASN1Set attrValues = t.getAttrValues();
            if (attrValues.size() != 1) {
                throw new CMSException("A message-digest attribute MUST have a single attribute value");
            }
            ASN1Primitive validMessageDigest = attrValues.getObjectAt(0).toASN1Primitive();
            ASN1OctetString signedMessageDigest = (ASN1OctetString) validMessageDigest;
            // Keyed by digest algorithm OID, so when two signers use the same algorithm the later
            // signer's digest replaces the earlier one.
            hashes.put(signer.getDigestAlgOID(), signedMessageDigest.getOctets());
        }
        return hashes;
    }
    
    /**
     * The VPCG fields below are returned as they are; nothing in this class assigns them after
     * construction.
     */
    public Map<String, Object> getVpcgRawResult() {
    	return vpcgRawResult;
    }
    
    public String getPkcs7RawMessage() {
    	return this.pkcs7RawMessage;
    }
    
    public String getVidRandom() {
    	return this.vidRandom;
    }
    
    public String getCi() {
    	return this.ci;
    }
    
    /**
     * Applies the getNonce lookup to a single field of JSON-shaped signed content. It returns null
     * when signType is not in allowedSignTypes, when the content is not JSON, or when the JSON has
     * no rawDataKeyName. For {"data":"a=1&__DELFINO_NONCE=n1"} with rawDataKeyName "data", the
     * nonce returned is "n1".
     */
    protected String extractNonceFromRawData(String nonceKeyName, String signType, String[] allowedSignTypes, String rawDataKeyName) {
        String nonce = null;
        if(!Arrays.asList(allowedSignTypes).contains(signType)) {
            return null;
        }

        String signedRawData = getSignedRawData();
        JSONParser parser = new JSONParser();
        JSONObject jsonObj = null;
        try {
            jsonObj = (JSONObject) parser.parse(signedRawData);
        } catch (ParseException e) {
            System.out.println("signed-raw-data is not json format.");
            return null;
        }

        if(!jsonObj.containsKey(rawDataKeyName)) {
            return null;
        }
        
        // The field is cast to String, so it must hold a JSON string and not a nested object or
        // number.
        String nonceInfo = (String) jsonObj.get(rawDataKeyName);

        HashMap<String, String> map = null;
        // As in getNonce, __DELFINO_NONCE inside the field takes priority over nonceKeyName.
        int idx = nonceInfo.indexOf(DELFINO_NONCE);
        String keyName = null;
        if (idx != -1) {
            keyName = DELFINO_NONCE;
        } else {
            idx = nonceInfo.indexOf(nonceKeyName);
            if(idx != -1) {
                keyName = nonceKeyName;
            }
        }

        if(keyName == null || keyName.getBytes().length == 0) {
            return null;
        }

        map = new HashMap<String, String>();
        String tmp = nonceInfo.substring(idx, nonceInfo.length());
        try {
            RequestUtil.parseParameters(map, tmp, this.encoding);
            nonce = getSignedParameter(map, keyName);
        } catch (UnsupportedEncodingException e) {
        }

        return nonce;
    }
    
    /**
     * Null until verify reaches its final step.
     */
    public PKCS7VerifyResult getPkcs7VerifyResult() {
    	return pkcs7VerifyResult;
    }
}
