package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import com.bradezo.provider.jce.provider.BradezoProvider;
import com.bradezo.util.Base64;
import com.bradezo.util.Hex;

import java.security.Security;
import java.security.cert.X509Certificate;

/**
 * 전자서명값(PKCS7)을 검증하는 클래스. 재전송 방지값(Nonce), 사용자 확인 포멧, VID 검증 기능이 포함되어 있다. <br>
 * 입력 데이터의 인코딩은 설정 파일의 pkcs.input.encoding(base64 또는 hex, 디폴트 base64)으로 지정한다.
 */
public class SignVerifier {
	private BradezoConfig bradezoConfig;
	private String pkcsInputEncoding;

	/**
	 * 폐지 확인을 하지 않는다.
	 */
	public static final int CERT_STATUS_CHECK_TYPE_NONE = 0;

	/**
	 * 폐지 확인 타입을 폐지 목록(CRL : Certificate Revocation List)으로 한다.
	 */
	public static final int CERT_STATUS_CHECK_TYPE_CRL = 1;

	/**
	 * 폐지 확인 타입을 OCSP 로 한다.
	 */
	public static final int CERT_STATUS_CHECK_TYPE_OCSP = 2;

	public static final String PKCS7_NAME = "PKCS7";

	public static final String VID_RANDOM_NAME = "VID_RANDOM";

	public static final String EMBEDED_IDN = "embededIdn";

	static {
		Security.addProvider(new BradezoProvider());
	}

	public SignVerifier() {
		bradezoConfig = BradezoConfig.getDefaultConfiguration();
		pkcsInputEncoding = bradezoConfig.getProperty("pkcs.input.encoding", "base64");
		// An empty configured value is treated the same as a missing one, so the encoding is never
		// null or empty afterwards.
		if (pkcsInputEncoding == null || pkcsInputEncoding.getBytes().length == 0) {
			pkcsInputEncoding = "base64";
		}
	}

	public SignVerifier(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
		pkcsInputEncoding = bradezoConfig.getProperty("pkcs.input.encoding", "base64");
		// Same rule as the default constructor: an empty or missing value falls back to base64.
		if (pkcsInputEncoding == null || pkcsInputEncoding.getBytes().length == 0) {
			pkcsInputEncoding = "base64";
		}
	}

	private static String convertBase64UrlToBase64(String b64url) {
		// Input starting with '{' is returned unchanged and never goes through base64url
		// conversion.
		if (b64url.startsWith("{")) {
			return b64url;
		}
		return Base64.convertBase64UrlToBase64(b64url);
	}

	/**
	 * 설정된 입력 인코딩(base64 또는 hex)에 따라 PKCS#7 데이터를 base64 문자열로 변환한다. <br>
	 * base64의 경우 url safe base64도 일반 base64로 바꾼다. '{'로 시작하는 값은 그대로 둔다.
	 * 
	 * @param pkcs7
	 * @return base64 인코딩된 PKCS#7 데이터
	 */
	private String getBase64PKCS7Data(String pkcs7) {
		String base64Pkcs7Data = null;
		// Any configured value other than "hex", including an unknown one, is handled as base64.
		// Hex input is decoded and re-encoded because the worker always takes base64.
		if ("base64".equals(pkcsInputEncoding)) {
			base64Pkcs7Data = convertBase64UrlToBase64(pkcs7);
		}
		else if ("hex".equals(pkcsInputEncoding)) {
			byte[] orgin = Hex.decode(pkcs7);
			base64Pkcs7Data = Base64.encode(orgin);
		}
		else {
			base64Pkcs7Data = convertBase64UrlToBase64(pkcs7);
		}
		return base64Pkcs7Data;
	}

	/**
	 * 설정된 입력 인코딩에 따라 vid random 값을 base64 문자열로 변환한다.
	 * 
	 * @param vid
	 * @return vid random
	 */
	private String getBase64Vid(String vid) {
		String base64Vid = null;
		// Unlike getBase64PKCS7Data, the base64 branch returns the value as given, with no
		// url-safe conversion.
		if ("base64".equals(pkcsInputEncoding)) {
			base64Vid = vid;
		}
		else if ("hex".equals(pkcsInputEncoding)) {
			byte[] orgin = Hex.decode(vid);
			base64Vid = Base64.encode(orgin);
		}
		else {
			base64Vid = vid;
		}
		return base64Vid;
	}

	/**
	 * PKCS7 데이터를 검증한다.
	 * 
	 * @param pkcs7          the pkcs7 data
	 * @param certStatusCheckType 폐지 확인 타입
	 * @return the signer verifier result
	 * @throws DelfinoServiceException the delfino service ErrorCode
	 */
	public SignVerifierResult verifyPKCS7(String pkcs7, int certStatusCheckType) throws DelfinoServiceException {
		// The anonymous subclass empties verifyOptionalData, so only the core PKCS7 check and the
		// status check run. The Nonce, user confirm and VID variants pass a dedicated
		// SignVerifyWorker subclass instead.
		SignVerifyWorker defaultSignVerifier = new SignVerifyWorker(bradezoConfig) {
			// override for doing nothing.
			protected void verifyOptionalData() {
			}
		};
		try {
			defaultSignVerifier.verifyPKCS7(getBase64PKCS7Data(pkcs7), null, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		// pkcs7Verifier is read from the worker only after verifyPKCS7 has returned. If it were
		// read before the call, the result would not reflect this verification.
		return new SignVerifierResult(defaultSignVerifier.pkcs7Verifier);
	}

	/**
	 * PKCS7 데이터를 검증한다.
	 * 
	 * @param pkcs7 the pkcs7 data
	 * @param encoding
	 * @param certStatusCheckType 폐지 확인 타입
	 * @return the signer verifier result
	 * @throws DelfinoServiceException the delfino service ErrorCode
	 */
	public SignVerifierResult verifyPKCS7(String pkcs7, String encoding,
									int certStatusCheckType) throws DelfinoServiceException {
		SignVerifyWorker defaultSignVerifier = new SignVerifyWorker(bradezoConfig) {
			// override for doing nothing.
			protected void verifyOptionalData() {
			}
		};
		try {
			defaultSignVerifier.verifyPKCS7(getBase64PKCS7Data(pkcs7), encoding, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(defaultSignVerifier.pkcs7Verifier);
	}

	
	/**
	 * 폐지 확인 타입 없이 PKCS7 데이터를 검증한다.
	 * 
	 * @param pkcs7
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithoutCertValidation(String pkcs7) throws DelfinoServiceException {
		SignVerifyWorker defaultSignVerifier = new SignVerifyWorker(bradezoConfig) {
			// override for doing nothing.
			protected void verifyOptionalData() {
			}
		};
		try {
			// This overload of the worker takes no status check type, so no revocation check is
			// requested here.
			defaultSignVerifier.verifyPKCS7(getBase64PKCS7Data(pkcs7), null);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(defaultSignVerifier.pkcs7Verifier);
	}

	/**
	 * 폐지 확인 타입 없이 PKCS7 데이터를 검증한다.
	 * 
	 * @param pkcs7
	 * @param encoding
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithoutCertValidation(String pkcs7, String encoding) throws DelfinoServiceException {
		SignVerifyWorker defaultSignVerifier = new SignVerifyWorker(bradezoConfig) {
			// override for doing nothing.
			protected void verifyOptionalData() {
			}
		};
		try {
			defaultSignVerifier.verifyPKCS7(getBase64PKCS7Data(pkcs7), encoding);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(defaultSignVerifier.pkcs7Verifier);
	}

	/**
	 * 재전송 방지값(Nonce)을 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7  PKCS7 data
	 * @param sessionNonce          Nonce값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithNonce(String pkcs7, String sessionNonce,
							int certStatusCheckType) throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithNonce(bradezoConfig, sessionNonce);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), null, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * 재전송 방지값(Nonce)을 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7    PKCS7 data
	 * @param encoding
	 * @param sessionNonce            Nonce 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithNonce(String pkcs7, 
							String encoding, String sessionNonce, int certStatusCheckType)
									throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithNonce(bradezoConfig, sessionNonce);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), encoding, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * 서명값이 지정한 사용자 확인 포멧으로 생성되었는지 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7  the pkcs7 data
	 * @param expectedUserConfirmFormat 사용자 확인 포멧 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithUserConfirm(String pkcs7,
							String expectedUserConfirmFormat, int certStatusCheckType)
									throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithUserConfirmFormat(bradezoConfig, expectedUserConfirmFormat);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), null, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * 서명값이 지정한 사용자 확인 포멧으로 생성되었는지 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7     the pkcs7 data
	 * @param encoding
	 * @param expectedUserConfirmFormat 사용자 확인 포멧 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithUserConfirm(String pkcs7,
							String encoding, String expectedUserConfirmFormat, int certStatusCheckType)
									throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithUserConfirmFormat(bradezoConfig, expectedUserConfirmFormat);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), encoding, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * 원본 pkcs7과 사용자 확인 포멧 pkcs7을 각각 검증하고, 원본 pkcs7의 서명 데이터가 사용자 확인 포멧 pkcs7의
	 * 원본 데이터와 같은지 확인한다. 다를 경우 예외가 발생한다.
	 * 
	 * @param pkcs7           원본 pkcs7
	 * @param confirmPkcs7    사용자 확인 포멧이 되어 있는 pkcs7
	 * @param encoding
	 * @param expectedUserConfirmFormat 사용자 확인 포멧 값
	 * @param certStatusCheckType
	 * @return 사용자 확인 포멧 pkcs7의 검증 결과
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithUserConfirm(String pkcs7,
							String confirmPkcs7, String encoding,
							String expectedUserConfirmFormat, int certStatusCheckType)
									throws DelfinoServiceException {
		// The original is verified first, with the optional-data step disabled, and the
		// confirm-format pkcs7 second. Either failure throws before the data comparison runs.
		SignVerifierResult originPKCS7VerifyResult = verifyPKCS7(pkcs7, encoding, certStatusCheckType);
		SignVerifierResult userConfirmedPKCS7VerifierResult = verifyPKCS7WithUserConfirm(confirmPkcs7,
				encoding, expectedUserConfirmFormat, certStatusCheckType);
		// Both results exist only if both verifications passed. The signed data of the first pkcs7
		// must equal the origin data carried inside the confirm-format pkcs7; otherwise
		// PKCS7_DATA_IS_NOT_EQUAL_TO_CONFIRM_FORMAT_ORIGIN_DATA is raised.
		if (!originPKCS7VerifyResult.getSignedRawData().equals(userConfirmedPKCS7VerifierResult.getOriginSignedRawData())) {
			CryptoException cryptoException = new CryptoException(CryptoException.PKCS7_DATA_IS_NOT_EQUAL_TO_CONFIRM_FORMAT_ORIGIN_DATA,
					"pkcs7 origin data is not equal to the origin data of confirm format pkcs7 data.");
			throw new DelfinoServiceException(cryptoException, this.bradezoConfig);
		}
		return userConfirmedPKCS7VerifierResult;
	}

	/**
	 * VID random 값과 idn으로 VID를 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7        the pkcs7 data
	 * @param random    VID의 Random 값
	 * @param idn idn 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithVID(String pkcs7, String random,
							String idn, int certStatusCheckType)
									throws DelfinoServiceException {
		// Only the VID random is normalised to base64 by the configured encoding; idn is passed as
		// given.
		SignVerifyWorker signVerifyWorker = new SignVerifyWithVID(bradezoConfig, getBase64Vid(random), idn);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), null, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * VID random 값과 idn으로 VID를 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7     the pkcs7 data
	 * @param encoding
	 * @param random    VID의 Random 값
	 * @param idn idn 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithVID(String pkcs7, String encoding,
							String random, String idn, int certStatusCheckType)
									throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithVID(bradezoConfig, getBase64Vid(random), idn);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), encoding, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * VID와 재전송 방지값(Nonce)을 함께 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7   		the pkcs7 data
	 * @param random    VID의 Random 값.
	 * @param idn idn 값
	 * @param sessionNonce   Nonce 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithVIDAndNonce(String pkcs7, String random,
							String idn, String sessionNonce, int certStatusCheckType)
									throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithVIDAndNonce(bradezoConfig,
				getBase64Vid(random), idn, sessionNonce);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), null, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * VID와 재전송 방지값(Nonce)을 함께 확인하여 전자서명값을 검증한다.
	 * 
	 * @param pkcs7     the pkcs7 data
	 * @param encoding
	 * @param random    VID의 Random 값
	 * @param idn idn 값
	 * @param sessionNonce   Nonce 값
	 * @param certStatusCheckType
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7WithVIDAndNonce(String pkcs7, String encoding,
							String random, String idn, String sessionNonce,
							int certStatusCheckType)
									throws DelfinoServiceException {
		SignVerifyWorker signVerifyWorker = new SignVerifyWithVIDAndNonce(bradezoConfig,
				getBase64Vid(random), idn, sessionNonce);
		try {
			signVerifyWorker.verifyPKCS7(getBase64PKCS7Data(pkcs7), encoding, certStatusCheckType);
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
		return new SignVerifierResult(signVerifyWorker.pkcs7Verifier);
	}

	/**
	 * base64(url safe 포함) 인코딩된 SignedData를 ContentInfo 구조로 감싸서 base64 문자열로 반환한다.
	 * 
	 * @param signData
	 * @return base64 인코딩된 ContentInfo.
	 * @throws CryptoException
	 */
	public static String toContentInfo(String signData) throws CryptoException {
		String base64SignData = Base64.convertBase64UrlToBase64(signData);

		ContentInfo contentInfo;
		try {
			byte[] derSignData = Base64.decode(base64SignData);
			// The input must be a bare SignedData, not one already wrapped in a ContentInfo. It is
			// wrapped here with the signedData content type.
			SignedData signedData = SignedData.getInstance(ASN1Primitive.fromByteArray(derSignData));
			contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
			// DER is requested explicitly so the output encoding is the canonical one.
			String pkcs7 = Base64.encode(contentInfo.getEncoded("DER"));
			return pkcs7;
		} catch (Exception e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "signedData parse error", e);
		}
	}

	/**
	 * 파일에 대한 서명값을 서명자 인증서로 검증한다. checkSignerCertValidation이 true이면
	 * 인증서의 정책과 경로도 검증한다.
	 * @param b64SigValue
	 * @param tbsFilePath
	 * @param pemCert
	 * @param checkSignerCertValidation
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifySignatureOfFile(String b64SigValue, String tbsFilePath,
			String pemCert, boolean checkSignerCertValidation) throws DelfinoServiceException {

		String sigAlgName = null;
		X509Certificate cert = null;
		byte[] sigToVerify = null;
		boolean verified = false;
		byte[] tbsData = null;
		
		// parameters validation
		if (b64SigValue == null || b64SigValue.getBytes().length == 0) {
			throw new DelfinoServiceException(new CryptoException(
					-1101, 
					"base64 encoded sign value param is null."), this.bradezoConfig);
		}
		if (tbsFilePath == null || tbsFilePath.getBytes().length == 0) {
			throw new DelfinoServiceException(new CryptoException(
					-1101, 
					"to be signed file path param is null."), this.bradezoConfig);
		}
		if (pemCert == null || pemCert.getBytes().length == 0) {
			throw new DelfinoServiceException(new CryptoException(
					-1101, 
					"signer certificate param is null."), this.bradezoConfig);
		}
		
		java.io.FileInputStream fis = null;
		try {
			
			java.io.File file = new java.io.File(tbsFilePath);
			// File.length() gives 0 for a missing file, so a missing path only fails at the stream
			// open below and maps to -3101. If the file shrinks after sizing, readFully throws
			// EOFException, an IOException, which maps to -3102.
			tbsData = new byte[ (int) file.length() ];
			fis = new java.io.FileInputStream(file);
			new java.io.DataInputStream(fis).readFully(tbsData);
			
		} catch (java.io.FileNotFoundException e) {

			throw new DelfinoServiceException(new CryptoException(
					-3101, 
					"signed file not found.", e), this.bradezoConfig);

		} catch (java.io.IOException e) {
			throw new DelfinoServiceException(new CryptoException(
					-3102, 
					"signed file load fail.", e), this.bradezoConfig);
		} finally {
			// Closing fis also covers the DataInputStream wrapped around it. A close failure is
			// printed and does not replace the read result or the exception.
			try {	if (fis != null) fis.close();	} catch (java.io.IOException e) { 	e.printStackTrace();	}
		}
		
		
		// Cert and Signatrue Value
		try {
			cert = CertUtil.loadCertificateFromString(pemCert);
		} catch (Exception e) {
			throw new DelfinoServiceException(new CryptoException(
					-3103, 
					"fail to convert pem type's cert to x509 cert", e), this.bradezoConfig);
		}
		
		// The signature algorithm comes from the signer certificate, not from the caller, so the
		// signature value must have been made with the matching algorithm.
		sigAlgName = CertUtil.getSigAlgNameForOwnKey(cert);
		
		sigToVerify = Base64.decode(b64SigValue);

		// Verify The Signed File
		try {

			java.security.Signature sig = java.security.Signature.getInstance(sigAlgName, "Bradezo");
			sig.initVerify(cert.getPublicKey());
			sig.update(tbsData);
			// A false result is not an exception; it is turned into -303 below.
			verified = sig.verify(sigToVerify);

		} catch (java.security.NoSuchAlgorithmException e) {
			throw new DelfinoServiceException(new CryptoException(
					-3105, 
					"there is no signature algorithm[" + sigAlgName + "].", e), this.bradezoConfig);
		} catch (java.security.NoSuchProviderException e) {
			throw new DelfinoServiceException(new CryptoException(
					-3104,  
					"there is no provider for crypto.", e), this.bradezoConfig);
		} catch (java.security.InvalidKeyException e) {
			throw new DelfinoServiceException(new CryptoException(
					-3106,  
					"cannot extract pub key from cert.", e), this.bradezoConfig);
		} catch (java.security.SignatureException e) {
			throw new DelfinoServiceException(new CryptoException(
					-3107,  
					"fail to initialize verifyng the signature.", e), this.bradezoConfig);
		}
		// The signature is checked before any certificate policy or path check. A bad signature
		// therefore fails with -303 whatever the flag is set to.
		if (!verified) {
			throw new DelfinoServiceException(new CryptoException(
					-303, "signature is not verified."), this.bradezoConfig);
		}

		// Policy Check
		if (checkSignerCertValidation) {
			boolean isAllowPolicy = false;
			com.bradezo.crypto.CertificateVerifier certificateVerifier = 
				new com.bradezo.crypto.CertificateVerifier(cert, bradezoConfig);
			try {
				isAllowPolicy = certificateVerifier.isAllowCertificatePolicy();
			} catch (CryptoException e) {
				throw new DelfinoServiceException(e, this.bradezoConfig);
			}

			if (!isAllowPolicy) {
				throw new DelfinoServiceException(new CryptoException(
						-301, 
						"is not allowed policy."), this.bradezoConfig);
			}

			// CA path valid check
			try {
				// A path failure keeps the CryptoException raised by the verifier rather than
				// getting a code of its own.
				certificateVerifier.verifyPathValidation(false);
			} catch (CryptoException e) {
				throw new DelfinoServiceException(e, this.bradezoConfig);
			}
		}
		// This result carries only the signer certificate; none of the PKCS7 data is set.
		SignVerifierResult result = new SignVerifierResult();
		result.setManualSignerCert(cert);
		return result;
	}
}
