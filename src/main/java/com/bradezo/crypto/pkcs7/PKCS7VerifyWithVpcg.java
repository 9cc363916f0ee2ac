package com.bradezo.crypto.pkcs7;

import com.bradezo.BradezoConfig;
import org.bouncycastle.cms.CMSProcessable;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.service.VpcgProviderErrorInfo;
import com.bradezo.vpcg.VpcgConfig;
import com.bradezo.vpcg.VpcgSignResultException;
import com.bradezo.vpcg.VpcgSignResultService;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Facade over the processor built in the constructor. Every accessor delegates either to the
 * processor or to its pkcs7VerifyResult, vpcgSignResult or vpcgSignResultService; this class keeps
 * no other state.
 */
public class PKCS7VerifyWithVpcg implements PKCS7VerifyIF {
	private PKCS7VerifyProcessor pkcs7VerifyProcessor = null;

	/**
	 * PKCS7VerifyWithVpcg 객체 생성
	 * 
	 * @param pkcs7
	 *            Compact 서명값
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @param vpcgConfig
	 *            vpcgConfig.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcg(String pkcs7, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorWithVpcg(pkcs7, bradezoConfig, vpcgConfig);
	}

	/**
	 * PKCS7VerifyWithVpcg 객체 생성
	 * 
	 * @param pkcs7
	 *            Compact 서명값
	 * @param encoding
	 *            서명 데이터의 문자 집합
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @param vpcgConfig
	 *            vpcgConfig.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcg(String pkcs7, String encoding, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig)
			throws CryptoException {
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorWithVpcg(pkcs7, encoding, bradezoConfig, vpcgConfig);
	}

	/**
	 * PKCS7VerifyWithVpcg 객체 생성
	 * 
	 * @param req
	 *            서명값이 설정되어 있는 HttpServletRequest 객체
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @param vpcgConfig
	 *            vpcgConfig.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcg(HttpServletRequest req, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorWithVpcg(req, bradezoConfig, vpcgConfig);
	}

	/**
	 * PKCS7VerifyWithVpcg 객체 생성
	 * 
	 * @param req
	 *            서명값이 설정되어 있는 HttpServletRequest 객체
	 * @param encoding
	 *            서명 데이터의 문자 집합
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @param vpcgConfig
	 *            vpcgConfig.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcg(HttpServletRequest req, String encoding, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig)
			throws CryptoException {
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorWithVpcg(req, encoding, bradezoConfig, vpcgConfig);
	}

	/**
	 * PKCS7VerifyWithVpcg 객체 생성
	 * 
	 * @param pkcs7
	 *            Detached 서명값
	 * @param content
	 *            서명 원문
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @param vpcgConfig
	 *            vpcgConfig.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcg(String pkcs7, CMSProcessable content, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig)
			throws CryptoException {
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorWithVpcg(pkcs7, content, bradezoConfig, vpcgConfig);
	}

	/**
	 * PKCS7VerifyWithVpcg 객체 생성
	 * 
	 * @param pkcs7
	 *            서명값
	 * @param encoding
	 *            서명 데이터의 문자 집합
	 * @param isDetached
	 *            서명값의 Detached 여부
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @param vpcgConfig
	 *            vpcgConfig.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcg(String pkcs7, String encoding, boolean isDetached, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig)
			throws CryptoException {
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorWithVpcg(pkcs7, encoding, isDetached, bradezoConfig, vpcgConfig);
	}

	/**
	 * 주어진 processor 로 PKCS7VerifyWithVpcg 객체 생성 (PKCS7VerifyWithVpcgAgent)
	 * 
	 * @param pkcs7VerifyProcessor
	 *            서명을 검증한 processor
	 */
	protected PKCS7VerifyWithVpcg(PKCS7VerifyProcessor pkcs7VerifyProcessor) {
		// Wraps an existing processor without parsing or verifying anything again.
		this.pkcs7VerifyProcessor = pkcs7VerifyProcessor;
	}

	/**
	 * 서명 인증서가 포함된 CertStore 객체의 반환
	 * 
	 * @return CertStore 객체
	 */
	public CertStore getCertStore() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getCertStore();
	}

	/**
	 * CERT_STORE_MEDIA_TYPE 폼 필드에서 사용자가 선택한 인증서 매체 종류 반환
	 * 
	 * @return CERT_STORE_MEDIA_TYPE 폼 필드의 값
	 */
	public String getCertStoreMediaType() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getCertStoreMediaType();
	}

	/**
	 * 서명값을 byte[]로 반환
	 * 
	 * @return 서명값의 byte[]
	 */
	public byte[] getEncoded() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getEncoded();
	}

	/**
	 * 폼 필드 __USER_CONFIRM_FORMAT을 해시 테이블 형태로 반환 (멀티밸류 형태)
	 * 
	 * @return 폼 필드 __USER_CONFIRM_FORMAT의 데이터
	 * @throws CryptoException
	 */
	public HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getMultiValueUserConfirmFormat();
	}

	/**
	 * HTML 폼의 값 중 서명된 값의 이름으로 값을 얻기 위한 메소드
	 * 
	 * @param key
	 *            서명된 값의 이름
	 * @return 서명 평문 중 key에 해당하는 값 (없는 경우 null 값 반환)
	 */
	public String getSignedParameter(String key) {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameter(key);
	}

	/**
	 * HTML 폼의 값 중 서명된 값을 Map 객체 형태로 반환함
	 * 
	 * @return HTML 폼의 값 중 서명된 값의 Map 객체
	 */
	public Map getSignedParameterMap() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameterMap();
	}

	/**
	 * HTML 폼의 값 중 서명된 값들의 이름을 얻기 위한 메소드
	 * 
	 * @return 서명된 값들의 이름이 포함된 Enumeraion 객체
	 */
	public Enumeration getSignedParameterNames() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameterNames();
	}

	/**
	 * HTML 폼의 값 중 서명된 값의 이름으로 값을 얻기 위한 메소드
	 * 
	 * @param name
	 *            서명된 값의 이름
	 * @return 서명된 값의 이름에 해당하는 값이 포함된 String[] 객체 (없는 경우 null 값 반환)
	 */
	public String[] getSignedParameterValues(String name) {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameterValues(name);
	}

	/**
	 * 전자서명 결과를 추출하기 위한 메소드.
	 * 
	 * @return 서명 평문 문자열
	 */
	public String getSignedRawData() {
		// The text depends on the pkcs7VerifyResult subclass. For VPCG results of type AUTH, AUTH2
		// or LOGIN it is the JSON "identifier" value, which may be null.
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedRawData();
	}

	/**
	 * 서명자의 인증서 반환
	 * 
	 * @return X509Certificate 객체
	 */
	public X509Certificate getSignerCertificate() {
		X509Certificate cert = pkcs7VerifyProcessor.getSignerCertificate();
		CertUtil.fixSigAlg(cert);
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignerCertificate();
	}

	/**
	 * 서명자의 인증서 목록의 X509Certificate[] 객체 반환
	 * 
	 * @return X509Certificate 객체
	 */
	public X509Certificate[] getSignerCertificates() {
		X509Certificate[] certs = pkcs7VerifyProcessor.pkcs7VerifyResult.getSignerCertificates();
		// Each certificate is passed to CertUtil.fixSigAlg before the array is handed out.
		for(X509Certificate cert: certs) 
			CertUtil.fixSigAlg(cert);
		
		return certs;
	}

	/**
	 * 서명자의 인증서와 서명값 목록인 SignerInfoResult 객체의 리스트 반환
	 * 
	 * @return SignerInfoResult 객체 리스트
	 */
	public List<SignerInfoResult> getSignerInfoResults() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignerInfoResults();
	}

	/**
	 * 폼 필드 __USER_CONFIRM_FORMAT의 Map 형태의 데이터 반환
	 * 
	 * @return 폼 필드 __USER_CONFIRM_FORMAT의 데이터
	 * @throws CryptoException
	 */
	public HashMap<String, String> getUserConfirmFormat() throws CryptoException {
		// Unlike most accessors here, this reads the processor itself rather than
		// pkcs7VerifyResult, and gives one value per key.
		return pkcs7VerifyProcessor.getUserConfirmFormat();
	}

	/**
	 * 폼 필드 __USER_CONFIRM_FORMAT의 값을 기대하는 값과 비교해 확인함
	 * 
	 * @param expectedMap
	 *            기대하는 폼 필드 __USER_CONFIRM_FORMAT의 Map 객체
	 * @return 확인 결과(검증 성공시 true 반환)
	 * @throws CryptoException
	 */
	public boolean verifyUserConfirmFormat(HashMap expectedMap) throws CryptoException {
		// A HashMap argument selects the map-based overload on pkcs7VerifyResult, not the String
		// overloads in the result subclasses.
		return pkcs7VerifyProcessor.pkcs7VerifyResult.verifyUserConfirmFormat(expectedMap);
	}

	/**
	 * 폼 필드 __USER_CONFIRM_FORMAT의 데이터 반환
	 * 
	 * @return 폼 필드 __USER_CONFIRM_FORMAT의 데이터
	 * @throws CryptoException
	 */
	public String getUserConfirmFormatRawData() throws CryptoException {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getUserConfirmFormatRawData();
	}

	/**
	 * 원문이 설정된 HTML 폼 데이터 원본 반환 (Delfino NONCE 등을 제거한 원문 반환)
	 * 
	 * @return 폼 필드 데이터 원본
	 */
	public String getOriginSignedRawData() {
		// What is removed depends on the result subclass. The query-string result drops
		// __USER_CONFIRM_FORMAT, __CERT_STORE_MEDIA_TYPE and __DELFINO_NONCE, while the JSON
		// result returns the text as it is.
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getOriginSignedRawData();
	}

	/**
	 * NONCE 값 중 "__DELFINO_NONCE"키로 설정된 NONCE 값 추출
	 * 
	 * @return 인증확인값 "__DELFINO_NONCE"키로 설정된 NONCE 값
	 * @throws CryptoException
	 */
	public String getDelfinoNonce() throws CryptoException {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getDelfinoNonce();
	}

	/**
	 * NONCE 값 중 nonceKeyName 값에 해당하는 값을 반환함
	 * 
	 * @param nonceKeyName
	 *            NONCE 키 이름
	 * @return NONCE 값
	 * @throws CryptoException
	 */
	public String getNonce(String nonceKeyName) throws CryptoException {
		// Precedence also depends on the result subclass. Both prefer __DELFINO_NONCE, but only
		// the query-string result falls back to nonceKeyName when that value is empty.
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getNonce(nonceKeyName);
	}

	/**
	 * MessageDigest 값을 Digest 알고리즘별로 Map 형태로 반환
	 * 
	 * @return MessageDigest 값
	 */
	public Map<String, byte[]> getMessageDigestMap() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getMessageDigestMap();
	}

	/**
	 * vpcg의 rawResultData의 정보를 식별자와 매핑되는 데이터로 반환한다.
	 * 
	 * @return rawResultData의 정보를 식별자와 매핑되는 데이터
	 */
	public Map<String, Object> getRawResultData() {
		// Read from the processor, not from pkcs7VerifyResult.
		return pkcs7VerifyProcessor.getVpcgRawResult();
	}

	/**
	 * PKCS7을 반환한다.
	 * 
	 * @return PKCS7
	 */
	public String getPkcs7RawMessage() {
		return pkcs7VerifyProcessor.getPkcs7RawMessage();
	}

	/**
	 * SignedDataProvider 을 반환한다.
	 * 
	 * @return SignedDataProvider
	 */
	public SignedDataProvider getSignedDataProvider() {
		return pkcs7VerifyProcessor.signedDataProvider;
	}

	/**
	 * PKCS7 vidRandom을 반환한다.
	 * 
	 * @return vidRandom
	 */
	public String getVidRandom() {
		return pkcs7VerifyProcessor.getVidRandom();
	}

	/**
	 * PKCS7 signType을 반환한다.
	 * 
	 * @return signType
	 */
	public String getSignType() {
		// This is the same value that decides JSON unwrapping in PKCS7VerifyResultVpcgToss.
		return pkcs7VerifyProcessor.vpcgSignResult.getSignType();
	}

	/**
	 * PKCS7 txId을 반환한다.
	 * 
	 * @return txId
	 */
	public String getTxId() {
		return pkcs7VerifyProcessor.vpcgSignResult.getTxId();
	}

	/**
	 * VpcgSignResultService 을 반환한다.
	 * 
	 * @return VpcgSignResultService
	 */
	public VpcgSignResultService getVpcgSignResultService() {
		return pkcs7VerifyProcessor.vpcgSignResultService;
	}

	/**
	 * PKCS7 CI 값을 반환한다.
	 * 
	 * @return CI
	 */
	public String getCi() {
		return pkcs7VerifyProcessor.getCi();
	}

	/**
	 * PKCS7 CompletedAt 정보를 반환한다.
	 * 
	 * @return CompletedAt
	 */
	public Long getCompletedAt() {
		return pkcs7VerifyProcessor.vpcgSignResult.getCompletedAt();
	}

	/**
	 * PKCS7 recInfo의 rawResultData와 외부입력 (이름, 생년월일, 전화번호) 비교 후 일치화 여부 반환
	 * 
	 * @param userName
	 *            외부 입력 이름
	 * @param userBirthday
	 *            외부 입력 생년월일
	 * @param userPhone
	 *            외부 입력 전화번호
	 * @return 일치화 여부(boolean)
	 * @throws CryptoException
	 */
	public Boolean verifyRi(String userName, String userBirthday, String userPhone) throws CryptoException {
		Boolean verifyRiResult = null;
		try{
			// Any VpcgSignResultException is turned into a CryptoException with code
			// VPCG_VERIFY_RI and the original message in its text.
			verifyRiResult = pkcs7VerifyProcessor.vpcgSignResult.verifyRi(userName, userBirthday, userPhone);
		} catch (VpcgSignResultException e) {
			// Without a provider, only the code and message are kept. With a provider, its error
			// code, error message and raw response are attached as VpcgProviderErrorInfo so
			// callers can inspect the provider's own failure.
			if (e.getProvider() == null) {
				throw new CryptoException(CryptoException.VPCG_VERIFY_RI, "error has occurred while processing the verifyRi(" + e.getMessage() + ")");
			}
			CryptoException ce = new CryptoException(CryptoException.VPCG_VERIFY_RI, "error has occurred while processing the verifyRi(" + e.getMessage() + ")");
			VpcgProviderErrorInfo vpcgProviderErrorInfo = new VpcgProviderErrorInfo(e.getProvider(), e.getErrorCode(), e.getErrorMessage(), e.getRawResponse());
			ce.setVpcgProviderErrorInfo(vpcgProviderErrorInfo);
			throw ce;
		}
		return verifyRiResult;
	}
	
	/**
	 * Taken from the processor rather than from pkcs7VerifyResult, so the JSON unwrapping done by
	 * the result's getSignedRawData is not applied here.
	 */
	public byte[] getSignedRawDataBytes() {
		return pkcs7VerifyProcessor.getSignedRawDataBytes();
	}
}
