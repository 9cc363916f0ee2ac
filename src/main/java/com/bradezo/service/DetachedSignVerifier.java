package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertificateVerifier;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.pkcs7.PKCS7VerifyDefaultImpl;
import com.bradezo.crypto.pkcs7.PKCS7VerifyIF;

import java.security.cert.X509Certificate;

/**
 * PKCS7Type 형태에서 detached 서명 검증 클래스
 */
public class DetachedSignVerifier {

	// 설정 정보 클래스
	private BradezoConfig bradezoConfig = null;
	
	public DetachedSignVerifier() {
		this(BradezoConfig.getDefaultConfiguration());
	}

	public DetachedSignVerifier(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
	}
	
	/**
	 * PKCS7Type 형태에서 detached 서명 검증.
	 * 
	 * @param pkcs7
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7(String pkcs7) throws DelfinoServiceException {
		// The default performs no revocation check.
		return verifyPKCS7(pkcs7, SignVerifier.CERT_STATUS_CHECK_TYPE_NONE);
	}
	
	/**
	 * PKCS7Type 형태에서 detached 서명 검증.
	 * 
	 * @param pkcs7 : PKCS7Type 형태에서 서명 평문 데이터(detached 평문을 포함한 서명 데이터)
	 * @param certStatusCheckType : 인증서 상태 검증(폐기 여부 확인) 방법 
	 *    				0: No Check Vaild(default), 1: Check CRL, 2: Check OCSP
	 *    
	 * @return
	 * @throws DelfinoServiceException
	 */
	public SignVerifierResult verifyPKCS7(String pkcs7, int certStatusCheckType) throws DelfinoServiceException {
		try {
			PKCS7VerifyIF verifier = new PKCS7VerifyDefaultImpl(pkcs7, "UTF-8", true);
			
			// 서명자 인증서 구하기
			X509Certificate[] userCerts = verifier.getSignerCertificates();		
			
			// PolicyCheck
			// 사업자에 등록되어 있는 OID인지 확인
			for (X509Certificate userCert : userCerts) {
				// Every signer must pass. The first signer failing the policy check aborts the
				// whole verification.
				CertificateVerifier certificateVerifier = new CertificateVerifier(userCert, bradezoConfig);		
				boolean isAllowPolicy = certificateVerifier.isAllowCertificatePolicy();
				if (!isAllowPolicy) {
					throw new CryptoException(CryptoException.OID_CHECK_FAIL, "is not allowed policy.");
				}
				
				// PathValidationCheck : 서명자 인증서 경로 검증
				if (SignVerifier.CERT_STATUS_CHECK_TYPE_CRL == certStatusCheckType) {
					// CRL checking happens inside path validation and only for the CRL type. Every
					// other value, OCSP included, validates the path without CRL.
					certificateVerifier.verifyPathValidation(true);
				} else {
					certificateVerifier.verifyPathValidation(false);
				}
				
				// OCSP 유효성 검증
				if (SignVerifier.CERT_STATUS_CHECK_TYPE_OCSP == certStatusCheckType) {
					// OCSP runs per signer, only after that signer's path has validated.
					SignVerifyWorker.verifyCertStatusByOcsp(userCert, bradezoConfig);
				}			
			}
			
			return new SignVerifierResult(verifier);
		} catch (CryptoException e) {
			// The config is attached so error message lookup uses the same configuration.
			// Non-CryptoException errors propagate unwrapped.
			throw new DelfinoServiceException(e, bradezoConfig);
		}
	}
	
}
