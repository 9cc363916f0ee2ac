package com.bradezo.crypto.pkcs7;

import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.vpcg.VpcgSignResultService;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 서명 정보를 검증하고 서명자 및 파라메터등의 자세한 정보를 얻는 인터페이스<br>
 * 
 *   <p>
 *   
 *   서명자에 대한 정보와 서명된 파라메터(parameter)등을 가져오는 서비스를 제공한다. <br>
 * 
 *   </p>
 */
public interface PKCS7VerifyIF {
	
	//////////////////////////// 내부에 존재하는 싱수값들 ////////////////////////////////////
	/**
	 * pki 서명시 서명 데이터 키값으로 등록되는 이름
	 */
	String PKCS7_NAME = "PKCS7";
	
	/**
	 * CertStore의 MediaType을 저장하기 위한 signed data 키 값으로 사용하는 이름
	 */
	String CERT_STORE_MEDIA_TYPE_NAME = "__CERT_STORE_MEDIA_TYPE";
	
	/**
	 * __USER_CONFIRM_FORMAT 값을 저장하기 위한 signed data 키 값으로 사용하는 이름
	 */
	String USER_CONFIRM_FORMAT_NAME = "__USER_CONFIRM_FORMAT";
	/**
	 * delfino nonce값을 저장하기 위한 signed data 키 값으로 사용하는 이름
	 */
	String DELFINO_NONCE_NAME = "__DELFINO_NONCE";

	//////////////////////////// 내부에 존재하는 싱수값들 ////////////////////////////////////
	
	/**
	 * pki 서명정보에 설정된 CertStore를 가져온다.
	 * 
	 * @return {@link CertStore}
	 */
	CertStore	getCertStore();
	
	/**
	 * pki 서명정보에 설정된 CertStore의 Mediatype이 무엇인지 확인할 수 있다.
	 * 
	 * @return 설정된 CertStore Mediatype
	 */
	String getCertStoreMediaType();
	
	/**
	 * 생성된 CMS 파라메터를 byte 배열로서 가져온다.
	 * 
	 * @return PKCS#7 CMS 파라메터
	 */
	byte[]	getEncoded();
	
	/**
	 * signed data의 __USER_CONFIRM_FORMAT의 값들을 조회한다.<br>
	 * 하나의 키에 여러개의 값을 가질 수 있으므로 HashMap의 값은 배열의 형태를 지닌다.
	 * 
	 * @return 서명에 내포된 __USER_CONFIRM_FORMAT 형태로 입력된 값들
	 * @throws CryptoException	pki 서명데이터에 내포된 값들을 가져오는 과정에서 문제가 생길시 CryptoException이 발생한다. 
	 * @see HashMap, CryptoException
	 */
	HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException;
	
	/**
	 * CMS 파라메터의 signed data 필드로서 사용자가 입력한 추가적인 정보값을 가져온다.
	 * 
	 * @param name signed data에 설정되어 있는 키 이름
	 * @return signed data에 설정되어 있는 키의 값
	 */
	String getSignedParameter(String name);
	
	/**
	 * CMS 파라메터의 signed data필드 중 하나로서 사용자가 입력한 추가적인 정보값을 Map의 형태로 가져온다.
	 * 
	 * @return signed data 영역에 있는 자료값들
	 * @see Map
	 */
	Map getSignedParameterMap();
	
	/**
	 * CMS 파라메터의 signed data 필드로서 사용자가 입력한 추가적인 정보들의 목록을 가져온다.
	 * 
	 * @return signed data 영역에 있는 자료값들의 키 이름목록
	 * @see Enumeration
	 */
	Enumeration getSignedParameterNames();
	
	/**
	 * CMS 파라메터의 signed data 항목 중 하나로서 사용자가 입력한 추가적인 정보들 중 같은이름을 가진 값들의 목록을 가져온다.
	 * 
	 * @param name signed data에 설정되어 있는 키 이름
	 * @return signed data 영역에 있는 특정 키값에 설정되어 있는 값들의 값
	 */
	String[] getSignedParameterValues(String name);
	
	/**
	 * 원문 데이타를 가져온다.
	 * 
	 * @return 원문 데이터
	 */
	String getSignedRawData();
	
	/**
	 * 원문 바이트배열 데이타를 가져온다.
	 *
	 * @return 원문 데이터
	 */
	byte[] getSignedRawDataBytes();

	
	/**
	 * 서명자의 X509Certificate — 인증서를 가져온다.
	 * 
	 * @return 서명자 인증서 {@link X509Certificate}
	 */
	X509Certificate getSignerCertificate();
	
	/**
	 * 서명자의 인증서들을 모두 가져온다.
	 * 
	 * @return 서명자의 인증서들
	 * @see X509Certificate
	 */
	X509Certificate[] getSignerCertificates();

	/**
	 * PKCS7(CMS)에 포함된 서명자 정보 목록을 가져온다.<br>
	 * PKCS7(CMS)는 2개 이상의 서명자 정보를 포함할 수 있다.
	 *
	 * @return 서명자 정보 목록
	 * @see SignerInfoResult
	 */
	List<SignerInfoResult> getSignerInfoResults();

	
	/**
	 * 
	 * @return 서명 데이터에 내포된 __USER_CONFIRM_FORMAT 값들
	 * @throws CryptoException pki 서명데이터에 내포된 값들을 가져오는 과정에서 문제가 생길시 CryptoException이 발생한다.
	 * @see CryptoException
	 */
	HashMap<String, String> getUserConfirmFormat() throws CryptoException;
	
	/**
	 * 인자값으로 주어진 HashMap내의 값들이 PKCS7의 signed data의 __USER_CONFIRM_FORMAT영역에 존재하는 값들과 일치하는지 확인한다. 
	 * 
	 * @param requestData : 무결성을 비교할 대상 값들.
	 * @return 일치여부
	 * @throws CryptoException 검증 과정에서 문제가 발생하면 CryptoException이 발생한다. <br>
	 *         예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 *         실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다.
	 * @see HashMap
	 */
	boolean verifyUserConfirmFormat( HashMap requestData ) throws CryptoException;
	
	/**
	 * signed data의 __USER_CONFIRM_FORMAT 값을 가공하지 않은 형태로 가져온다. (RAW 데이터)
	 *
	 * @return 서명에 내포된 userconfirmformat의 raw값.
	 * @throws CryptoException 값을 가져오는 과정에서 문제가 생길시 CryptoException이 발생한다.
	 * @see CryptoException
	 */
	String getUserConfirmFormatRawData() throws CryptoException;

	/**
	 * CMS 파라메터의 SignedContent인 Signed_data 생으로 원복데이터
	 *
	 * @return SignedContent인 Signed_data 생으로 원복데이터
	 */
	String getOriginSignedRawData();

	/**
	 * pki 서명 데이터로 부터 delfinoNonce 엘리먼트를 가져온다.
	 * 
	 * @return 서명결과에 사용된 Delfino Nonce값
	 * @throws CryptoException delfinoNonce을 획득하는 과정에서 문제가 발생했을시 CryptoException이 발생할 수 있다. 
	 */
	String getDelfinoNonce() throws CryptoException;
	/**
	 * pki 서명 데이터로 부터 주어진 이름의 nonce값을 가져온다.
	 * 
	 * @param nonceName nonce 이름
	 * @return 주어진 nonce이름으로 만들어진 nonce값
	 * @throws CryptoException nonce를 획득하는 과정에서 문제가 발생했을시 CryptoException이 발생할 수 있다. 
	 */
	String getNonce(String nonceName) throws CryptoException;

	/**
	 * CMS에 포함된 messageDigest들을 식별자별로 Map으로 돌려준다.
	 * 
	 * @return messageDigest별 해시값들의 Map
	 */
	public Map<String, byte[]> getMessageDigestMap();

	/**
	 * <b>일반용도로 사용 금지 </b> VPCG json포맷의 전체응답 데이터을 리턴한다.
	 *
	 * @return VPCG로부터 전달받은 응답데이터
	 */
	public Map<String, Object> getRawResultData();
	
	/**
	 * <b>일반용도로 사용 금지 </b> PKCS7의 base64 인코딩된 생 메시지를 가져온다.
	 * 
	 * @return PKCS7의 base64 인코딩된 생 메시지
	 */
	public String getPkcs7RawMessage();
	
	/**
	 * <b>일반용도로 사용 금지 </b> signed data의 ci 값을 가져온다.
	 *
	 *
	 * @return signed data의 ci 값
	 */
	public String getCi();
	
	/**
	 * <b>일반용도로 사용 금지 </b> 서명 완료 시각을 가져온다.
	 *
	 *
	 * @return 서명 완료 시각
	 */
	public Long getCompletedAt();

	/**
	 * <b>일반용도로 사용 금지 </b> 주어진 사용자 정보로 RI를 검증한다.
	 * 
	 * @return 검증 결과
	 */
	public Boolean verifyRi(String userName, String userBirthday, String userPhone) throws CryptoException;
	
	/**
	 * pki 서명결과를 검증하기 위한 처리 프로세스{@link PKCS7VerifyProcessor} 구현체가 사용했던 {@link SignedDataProvider}를 가져온다. 
	 * 
	 * @return {@link SignedDataProvider}
	 */
	public SignedDataProvider getSignedDataProvider();
	
	/**
	 * @return the random value of vid
	 */
	public String getVidRandom();
	
	/**
	 * @return the signature type
	 */
	public String getSignType();
	
	/**
	 * <b>일반용도로 사용 금지 </b> 
	 * 
	 * @return VPCG 트랜잭션 ID
	 */
	public String getTxId();
	
	/**
	 * <b>일반용도로 사용 금지 </b> 
	 * 
	 * @return {@link VpcgSignResultService}
	 */
	public VpcgSignResultService getVpcgSignResultService();
}
