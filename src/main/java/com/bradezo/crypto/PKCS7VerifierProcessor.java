/*
 * Parses a Base64 or URL-safe Base64 PKCS#7/CMS signed message and verifies every signer's
 * signature during construction, then exposes the signers' certificates and the signed content.
 * Each constructor funnels into init, which decodes the text, validates the charset and calls
 * verify. verify picks one of three parse modes: caller-supplied content, detached content checked
 * against the digests carried in the signed attributes, or encapsulated content. It then checks
 * each signer against its certificate's public key and throws if any signer fails or there are
 * none. A content handler is chosen only for encapsulated content, and the content getters
 * delegate to it.
 */
package com.bradezo.crypto;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.cms.SignerInfoVerifier;
import com.bradezo.crypto.cms.SignerInfoVerifierImpl;
import com.bradezo.crypto.kcdsa.KCDSAKeyUtil;
import com.bradezo.crypto.kcdsa.KCDSAParameterException;
import com.bradezo.crypto.kcdsa.KCDSAPublicKeyParameters;
import com.bradezo.crypto.kcdsa.key.KCDSAPublicKeyImpl;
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
import com.bradezo.util.Base64;
import com.bradezo.util.CMSSignedDataUtils;

import java.io.ByteArrayInputStream;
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

import javax.servlet.http.HttpServletRequest;

public class PKCS7VerifierProcessor {

	static {
		Security.addProvider(new BradezoProvider());
	}

	/**
	 * Holds only the result of the most recent signer check in verify; the overall outcome is
	 * whether the constructor threw.
	 */
	protected boolean verified = false;
	protected HashMap parameters;
	/**
	 * One slot per signer, filled in signer iteration order; a constructor that returns normally
	 * has filled every slot.
	 */
	protected X509Certificate[] certs;
	protected CertStore certsAndCrls;
	protected String encoding;
	protected String userConfirmFormatValue = null;
	protected byte[] signedContent;
	/**
	 * Non-null only through the content-taking constructor; verify tests it before isDetached, so
	 * it takes precedence over that flag.
	 */
	protected CMSProcessable cmsProcessable;

	/**
	 * Receives one success entry per verified signer; failure entries travel in the exception
	 * thrown by verify instead.
	 */
	protected List<SignerInfoResult> signerInfoResults = new ArrayList<SignerInfoResult>();

	protected byte[] encodedData;

	HashMap<String, String[]> userConfirmFormatMap;
	/**
	 * Digests keyed by digest algorithm OID, built during verify in detached mode or lazily by
	 * getMessageDigestMap.
	 */
	private Map<String, byte[]> messageDigestMap;
	private boolean isDetached = false;

	/**
	 * Set only when the content is encapsulated; every delegating getter below relies on it.
	 */
	private PKCS7SignedContentHandler pkcs7SignedContentHandler;

	public PKCS7VerifierProcessor(String pkcs7) throws CryptoException {
		this(pkcs7, "UTF-8");
	}

	public PKCS7VerifierProcessor(String pkcs7, String encoding)
			throws CryptoException {
		init(pkcs7, encoding);
	}

	public PKCS7VerifierProcessor(String pkcs7, String encoding, boolean isDetached)
			throws CryptoException {
		this.isDetached = isDetached;
		init(pkcs7, encoding);
	}

	/**
	 * Uses the request's declared character encoding; when that is null, init falls back to UTF-8.
	 */
	public PKCS7VerifierProcessor(HttpServletRequest req) throws CryptoException {
		this(req, req.getCharacterEncoding());
	}

	public PKCS7VerifierProcessor(HttpServletRequest req, String encoding) throws CryptoException {
		// The signed message is read from the request parameter named PKCS7; a missing parameter
		// reaches init as null and is rejected there.
		String pkcs7 = req.getParameter("PKCS7");
		isDetached = false;
		this.init(pkcs7, encoding);


	}

	/**
	 * Detached mode with external content: the signatures are checked over cmsProcessable rather
	 * than over digests taken from the message itself.
	 */
	public PKCS7VerifierProcessor(String pkcs7, CMSProcessable cmsProcessable) throws CryptoException {
		this.cmsProcessable = cmsProcessable;
		this.isDetached = true;
		this.init(pkcs7, "UTF-8");
	}

	public byte[] getEncoded() {
		return this.encodedData;
	}

	/**
	 * Order matters: the text is decoded and the charset validated before any CMS parsing, so a
	 * bad argument fails with its own error code rather than a parsing error.
	 */
	protected void init(String pkcs7, String encoding) throws CryptoException {

		if (pkcs7 == null || pkcs7.getBytes().length == 0) {
			throw new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_DATA_NULL,
					"PKCS7 Data는 null이 될수 없습니다.");
		}

		String charsetName;
		try {
			// URL-safe characters are converted to the standard Base64 alphabet first; a failure
			// in either step is reported as a Base64 decoding error.
			encodedData = Base64.decode(getBase64PKCS7Data(pkcs7).getBytes());
			
			charsetName = encoding == null ? "UTF-8" : encoding;

		} catch (Exception e) {
			throw new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_BASE64_DECODING,
					"PKCS7 Data를 Base64 Decoding할수 없습니다.");
		}
		try {

			// Encoding a one-character string is a probe that fails fast on an unknown charset
			// name, before that charset is used on the signed content.
			this.encoding = charsetName;
			"a".getBytes(this.encoding);

		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(
					CryptoException.WRONG_ARGUMENT_ERROR_NOT_SUPPORTED_ENCODING,
					"지원하지 않는 encoding을 지정했습니다.", e);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(encodedData);


		// Any verification failure propagates out of the constructor as a CryptoException, so no
		// partly verified object is returned.
		this.verify(bais);
		try {
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void verify(InputStream is) throws CryptoException {
		boolean verifyResult = true;
		List<SignerInfoResult> verifyFailedSignerResultList = new ArrayList<SignerInfoResult>();

		ASN1InputStream aIn = new ASN1InputStream(is);

		CMSSignedData cmsSignedData = null;
		try {

			// In the first branch the stream is read as the signature message and the caller's
			// content supplies the digest. The detached branch parses the message once to pull the
			// signed message-digest attributes, then rebuilds it with those precomputed digests.
			// Otherwise the content is encapsulated in the ContentInfo.
			if (cmsProcessable != null) {
				cmsSignedData = new CMSSignedData(cmsProcessable, is);
			} else if (isDetached) {

				messageDigestMap = buildMessageDigestMap(this.encodedData);
				cmsSignedData = new CMSSignedData(this.messageDigestMap, this.encodedData);
			} else {
				cmsSignedData = new CMSSignedData(ContentInfo.getInstance(aIn.readObject()));
			}
			aIn.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR,
					"PKCS7 데이타를 파싱하는데 문제가 발생했습니다.", e);
		}

		// Certificates embedded in the message; each signer's certificate is looked up here by its
		// signer identifier.
		Store store = cmsSignedData.getCertificates();

		try {

			this.certsAndCrls = CMSSignedDataUtils.getCertStore(cmsSignedData);

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new CryptoException(CryptoException.PKCS7_VERIFY_NOT_FOUND_COLLECTION_TYPE_ERROR,
					"BouncyCastle Provider에서 Collection알고리즘을 발견하지 못했습니다 .", e);
		}

		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Collection signerCollection = signers.getSigners();
		Iterator signerIt = signerCollection.iterator();
		int signersCount = signerCollection.size();
		// Sized to the signer count; idx advances only after a successful signature, so the slots
		// stay in signer order.
		certs = new X509Certificate[signersCount];

		int idx = 0;
		while (signerIt.hasNext()) {
			SignerInformation signer = (SignerInformation) signerIt.next();

			X509Certificate x509Cert = null;
			PublicKey pubKey;
			try {
				// A signer with no usable certificate is recorded as a failure and skipped, and
				// the loop continues so that every failing signer is collected.
				x509Cert = this.getX509Cert(store, signer);
			} catch (CertificateException e) {
				e.printStackTrace();
				verifyResult = false;
				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR, "인증서를 꺼내오다 에러가 발생했습니다. ", null, null, signer, e);
				verifyFailedSignerResultList.add(signerInfoResult);

				continue;
			}
			try {
				TBSCertificate tbsCertificate = TBSCertificate
						.getInstance(x509Cert.getTBSCertificate());

				// Keys whose algorithm OID matches id_kcdsa or id_kcdsa1, compared
				// case-insensitively as dotted strings, are rebuilt from the certificate through
				// KCDSAKeyUtil; every other key comes straight from the certificate.
				if (tbsCertificate.getSubjectPublicKeyInfo().getAlgorithm()
						.getAlgorithm().getId()
						.equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa.getId())
					|| tbsCertificate.getSubjectPublicKeyInfo().getAlgorithm()
							.getAlgorithm().getId()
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

				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR, "인증서를 꺼내오다 에러가 발생했습니다. ",
						e1.getMessage(), null, signer, e1);
				verifyFailedSignerResultList.add(signerInfoResult);

				continue;
			} catch (IOException e1) {
				e1.printStackTrace();
				verifyResult = false;

				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR, "인증서를 꺼내오다 에러가 발생했습니다. ",
						e1.getMessage(), null, signer, e1);
				verifyFailedSignerResultList.add(signerInfoResult);

				continue;
			} catch (KCDSAParameterException e1) {
				e1.printStackTrace();
				verifyResult = false;
				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR, "인증서를 꺼내오다 에러가 발생했습니다. ",
						e1.getMessage(), null, signer, e1);
				verifyFailedSignerResultList.add(signerInfoResult);
				continue;
			}

			try {
				SignerInfoVerifier signerHelper = new SignerInfoVerifierImpl();
				// Checks this signer's signature with the chosen public key through the named
				// provider; a false result is recorded as a signature-check failure.
				this.verified = signerHelper.verify(signer, pubKey, "Bradezo");
				if (!this.verified) {
					verifyResult = false;

					SignerInfoResult signerInfoResult = new SignerInfoResult(
							false, CryptoException.SIGN_CHECK_ERROR,
							"서명 검증에 실패했습니다.", null, x509Cert, signer, null);
					verifyFailedSignerResultList.add(signerInfoResult);

					continue;
				}
				certs[idx++] = x509Cert;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				verifyResult = false;

				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_NOT_FOUND_SIGNATURE_ALGORITHM_ERROR,
						"알고리즘을 찾을수 없습니다.", e.getMessage(), x509Cert, signer, e);
				verifyFailedSignerResultList.add(signerInfoResult);
				continue;
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
				verifyResult = false;
				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_NOT_FOUND_PROVIDER_ERROR,
						"Provider를 찾을수 없습니다.", e.getMessage(), x509Cert, signer, e);
				verifyFailedSignerResultList.add(signerInfoResult);
				continue;
			} catch (CMSException e) {
				e.printStackTrace();
				verifyResult = false;
				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR,
						"CMS처리에 문제가 있습니다.", e.getMessage(), x509Cert, signer, e);
				verifyFailedSignerResultList.add(signerInfoResult);
				continue;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				verifyResult = false;
				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR,
						"CMS 라이브러리 처리에 문제가 있습니다.", e.getMessage(), x509Cert, signer, e);
				verifyFailedSignerResultList.add(signerInfoResult);
				continue;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				verifyResult = false;
				SignerInfoResult signerInfoResult = new SignerInfoResult(false,
						CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR,
						"CMS 라이브러리 처리에 문제가 있습니다.", e.getMessage(), x509Cert, signer, e);
				verifyFailedSignerResultList.add(signerInfoResult);
				continue;
			}

			// Once any signer has failed, verifyResult stays false, so later signers that pass get
			// no success entry; the exception below carries only the failure entries.
			if (!verifyResult) {
				continue;
			}

			SignerInfoResult successSignerInfoResult = new SignerInfoResult(
					true, 0, "검증이 성공적으로 수행되었습니다.",
					null, x509Cert, signer, null);
			signerInfoResults.add(successSignerInfoResult);
		}

		// Zero signers also counts as failure: a message with no SignerInfo throws with an empty
		// failure list.
		if (!verifyResult || signersCount == 0) {
			CryptoException cryptoException = new CryptoException(
					CryptoException.SIGN_CHECK_ERROR, "서명 검증에 실패했습니다.");
			cryptoException.setSignerInfoResults(verifyFailedSignerResultList);
			throw cryptoException;
		}

		// Content is extracted only for encapsulated messages; in both detached modes
		// signedContent stays null and no handler is created.
		if (cmsProcessable == null && !this.isDetached) {

			CMSProcessableByteArray cpb = (CMSProcessableByteArray) cmsSignedData.getSignedContent();
			this.signedContent = (byte[]) cpb.getContent();

			String _signedRawData = null;

			try {
				// If the charset is unsupported, decoding falls back to the platform default; init
				// has already probed this.encoding.
				_signedRawData = new String(this.signedContent, this.encoding);
			} catch (UnsupportedEncodingException e) {
				_signedRawData = new String(this.signedContent);
			}


			// content starting with '{' is handled as JSON
			Byte startByte = (byte) 0x7B;

			if (this.signedContent != null && this.signedContent.length != 0) {
				Byte firstByte = this.signedContent[0];

				// For example, content starting with {"a":1} goes to the JSON handler, while
				// a=1&b=2 or empty content goes to the default handler.
				if (startByte.compareTo(firstByte) == 0) {
					pkcs7SignedContentHandler = new PKCS7SignedContentHandlerJson(_signedRawData, this.encoding);
				} else {
					pkcs7SignedContentHandler = new PKCS7SignedContentHandlerDefault(_signedRawData, this.encoding);
				}
			} else {
				pkcs7SignedContentHandler = new PKCS7SignedContentHandlerDefault(_signedRawData, this.encoding);
			}
		}
	}

	/**
	 * Like the other delegating getters, this needs the handler, which exists only for
	 * encapsulated content.
	 */
	public String getUserConfirmFormatRawData() throws CryptoException {
		return this.pkcs7SignedContentHandler.getUserConfirmFormatRawData();
	}

	public String getOriginSignedRawData() {
		return this.pkcs7SignedContentHandler.getOriginSignedRawData();
	}

	/**
	 * Treats the signed content as a query string decoded in the stored charset and rebuilds
	 * parameters from scratch; in both detached modes signedContent is null, so the call raises
	 * IllegalStateException.
	 */
	protected void parseParameter() throws UnsupportedEncodingException {
		if (this.signedContent == null) {
			throw new IllegalStateException(
					"Stream mode does NOT support this call");
		}


		String queryParamString = new String(this.signedContent,
				this.encoding);


		this.parameters = new HashMap();
		RequestUtil.parseParameters(this.parameters, queryParamString,
				this.encoding);

	}

	/**
	 * Splits on & and then on =. A pair with no = or with more than one = keeps its name with an
	 * empty value, so "a=1&a=2&b&c=x=y" gives a:[1,2], b:[""], c:[""]. A pair that hits an
	 * unsupported charset is skipped, and null or empty input yields an empty map.
	 */
	protected HashMap<String, String[]> parseUserConfirmFormat(
			String userConfirmFormat) throws CryptoException {
		HashMap<String,String[]> ret = new HashMap<String, String[]>();
		if (userConfirmFormat != null && userConfirmFormat.length() > 0) {
			String[] formats = userConfirmFormat.split("&");
			for (int i = 0; i < formats.length; i++) {
				String[] namevalue = formats[i].split("=");
				try {
					String name = URLDecoder.decode(namevalue[0], this.encoding);
					if (namevalue.length == 2) {
						String value = null;
						value = URLDecoder.decode(namevalue[1], this.encoding);
						putMapEntry(ret, name, value);
					} else {
						putMapEntry(ret, name, "");
					}
				}catch (UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Appends rather than replaces: a repeated name grows its array by one after copying the old
	 * values, so insertion order is kept.
	 */
	protected static void putMapEntry(HashMap<String, String[]> map, String name,
			String value) {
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
	 * Iterates the original map while removing keys from a shallow clone, so the map being
	 * iterated is never modified. A key is dropped when its value is an empty String, or a
	 * String[] whose elements are all null or empty; {a:["",null], b:["x"]} keeps only b, and
	 * values of other types are kept.
	 */
	protected HashMap cleanUserConfirmFormatMap(HashMap map) {
		HashMap cleanedMap = (HashMap)map.clone();
		Set keys = map.keySet();
		Iterator it = keys.iterator();
		while(it.hasNext()) {
			Object key = it.next();
			Object value = map.get(key);
			if(value instanceof String) {
				String strValue = (String)value;
				if(strValue.length()==0) {
					cleanedMap.remove(key);
				}
			}else if(value instanceof String[]) {
				String[] strValues = (String[])value;
				if(strValues.length==0) {
					cleanedMap.remove(key);
				}
				boolean needDelete = true;
				for(int i=0;i<strValues.length;i++) {
					if(strValues[i]!=null && strValues[i].length() > 0) {
						needDelete = false;
					}
				}
				if(needDelete) {
					cleanedMap.remove(key);
				}
			}
		}

		return cleanedMap;
	}

	public String getSignedRawData() {
		return this.pkcs7SignedContentHandler.getSignedRawData();
	}

	public boolean verifyUserConfirmFormat(HashMap expectedMap) throws CryptoException {
		return this.pkcs7SignedContentHandler.verifyUserConfirmFormat(expectedMap);
	}

	/**
	 * Flattens the multi-value map and throws if any key has other than exactly one value; a:[1,2]
	 * fails with the key and its values in the message.
	 */
	public HashMap<String, String> getUserConfirmFormat() throws CryptoException {
		HashMap<String, String[]> multiValueUserFormatMap = getMultiValueUserConfirmFormat();
		HashMap<String, String> singleValueUserFormatMap = new HashMap<String, String>();
		Set<String> keys = multiValueUserFormatMap.keySet();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()) {
			String key =  it.next();
			String[] values = multiValueUserFormatMap.get(key);
			if(values.length != 1) {
				throw new CryptoException(CryptoException.USER_CONFIRM_FORMAT_ERROR,key + " has multi values " + Arrays.toString(values));
			}
			singleValueUserFormatMap.put(key, values[0]);
		}

		return singleValueUserFormatMap;
	}

	public HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException {
		return this.pkcs7SignedContentHandler.getMultiValueUserConfirmFormat();
	}

	public String getCertStoreMediaType() {
		return this.pkcs7SignedContentHandler.getCertStoreMediaType();
	}

	public String getSignedParameter(String key) {
		return this.pkcs7SignedContentHandler.getSignedParameter(key);
	}

	public Enumeration getSignedParameterNames() {
		return this.pkcs7SignedContentHandler.getSignedParameterNames();
	}

	public String[] getSignedParameterValues(String name) {
		return  this.pkcs7SignedContentHandler.getSignedParameterValues(name);
	}

	public Map getSignedParameterMap() {
		return this.pkcs7SignedContentHandler.getSignedParameterMap();
	}

	/**
	 * Returns the internal array itself, one certificate per signer in verification order.
	 */
	public X509Certificate[] getSignersCertificate() {
		return this.certs;
	}

	/**
	 * A constructed object has at least one signer, because zero signers throws in verify, so
	 * index 0 exists.
	 */
	public X509Certificate getSignerCertificate() {
		return this.certs[0];
	}

	public CertStore getCertStore() {
		return this.certsAndCrls;
	}

	public List<SignerInfoResult> getSignerInfoResults() {
		return signerInfoResults;
	}

	/**
	 * Takes the first embedded certificate matching the signer identifier and converts it to a JCA
	 * certificate through the named provider. No match raises CertificateException, which verify
	 * records as a failure.
	 */
	private X509Certificate getX509Cert(Store certStore, SignerInformation signerInfo)
			throws CertificateException {
		Collection certCollection = certStore
				.getMatches(signerInfo.getSID());
		Iterator certIt = certCollection.iterator();
		if (!certIt.hasNext()) {
			throw new CertificateException("서명자 인증서가 없습니다.");
		}
		X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
		X509Certificate x509Cert = null;
		x509Cert = new JcaX509CertificateConverter().setProvider("Bradezo")
				.getCertificate(certHolder);

		return x509Cert;
	}

	public String getDelfinoNonce() throws CryptoException {
		return this.pkcs7SignedContentHandler.getDelfinoNonce();
	}

	public String getNonce(String nonceKeyName) {
		return this.pkcs7SignedContentHandler.getNonce(nonceKeyName);
	}

	/**
	 * Built on first use when verify did not build it. On a CMSException the field stays null,
	 * null is returned and the next call tries again.
	 */
	public Map<String, byte[]> getMessageDigestMap() {
		if(messageDigestMap == null) {
			try {
				messageDigestMap = buildMessageDigestMap(encodedData);
			} catch (CMSException e) {
				e.printStackTrace();
			}
		}
		return messageDigestMap;
	}

	/**
	 * Reads each signer's signed message-digest attribute, requiring exactly one attribute with
	 * exactly one value, and keys the octets by the signer's digest algorithm OID. Two signers
	 * using the same digest algorithm share one key, so the later signer's value replaces the
	 * earlier one.
	 */
	protected Map<String, byte[]> buildMessageDigestMap(byte[] encodedData) throws CMSException{
		Map<String, byte[]> hashes = new HashMap<String, byte[]>();

		CMSSignedData signedData = new CMSSignedData(encodedData);

		SignerInformationStore signers = signedData.getSignerInfos();
		for (SignerInformation signer : signers.getSigners()) {
			AttributeTable attributeTable = signer.getSignedAttributes();

			ASN1EncodableVector v = attributeTable.getAll(CMSAttributes.messageDigest);
			if (v.size() != 1) {
			throw new CMSException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the message-digest attribute");
			}
			Attribute t = (Attribute)v.get(0);
			ASN1Set attrValues = t.getAttrValues();
			if (attrValues.size() != 1)
			{
			throw new CMSException("A message-digest attribute MUST have a single attribute value");
			}

			ASN1Primitive validMessageDigest = attrValues.getObjectAt(0).toASN1Primitive();

			ASN1OctetString signedMessageDigest = (ASN1OctetString)validMessageDigest;
			hashes.put(signer.getDigestAlgOID(), signedMessageDigest.getOctets());
		}

		return hashes;
	}

	/**
	 * Normalises URL-safe Base64 to the standard alphabet so that init can decode either form.
	 */
	private String getBase64PKCS7Data(String pkcs7) {
		String base64Pkcs7Data = null;
		base64Pkcs7Data = Base64.convertBase64UrlToBase64(pkcs7);
		return base64Pkcs7Data;
	}

}
