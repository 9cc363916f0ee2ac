package com.bradezo.crypto.ocsp;

import com.bradezo.crypto.ocsp.response.OcspResponseResult;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;

import java.net.UnknownServiceException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * OCSP 인증서 상태 조회를 위한 클래스다.
 *
 */
public abstract class CertStatusProcessor {
	protected OcspConfig _ocspConfig = null;
	
	/**
	 * backup 서버를 사용하였는지를 나타낸다.
	 */
	protected boolean requestBackup = false;
	
	protected CertStatusProcessor(OcspConfig _ocspConfig) {
		super();
		this._ocspConfig = _ocspConfig;
	}
	
	/**
	 * Implementations set requestBackup on each call, so one instance reports the fallback state
	 * of its latest lookup only.
	 */
	public abstract OcspResponseResult getCertStatus(
			X509Certificate targetCert) throws OcspException, UnknownServiceException, OcspTransportException;
	
	public abstract List<OcspResponseResult> getCertStatus(
			X509Certificate[] targetCert) throws OcspException, UnknownServiceException, OcspTransportException;

	
	/**
	 * @return 생성되어진 OCSP 요청/응답 메시지를 메시지 저장 경로에 기록할 때 메시지명에 붙일 날짜ㆍ시간정보를 반환한다.
	 */
	public static String getCurrentDate() {
		// The millisecond field keeps apart the names of dumps written within the same second. A
		// new formatter per call avoids sharing one SimpleDateFormat across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss-SSS", Locale.KOREA);
        Date date = new Date();
        String currentDate = sdf.format(date);
		return currentDate;
	}
	
	
	/**
	 * ocsp 설정을 관리하는 객체를 반환한다.
	 */
	public OcspConfig getOcspConfig() {
		return _ocspConfig;
	}
	
	
	/**
	 * @return 최초 ocsp 전송 시 오류가 발생한 경우 다음과 같은 값을 반환한다.
	 *   – true : backup 서버 설정을 적용하여 ocsp 응답을 얻은 경우
     *   – false : backup 서버를 적용하지 않은 경우
	 */
	public boolean isRequestBackup() {
		return requestBackup;
	}
}
