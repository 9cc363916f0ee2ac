package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.service.util.ErrorConvert;

import java.util.List;

/**
 * 대행사 서비스 작업관련 Exception
 */
public class DelfinoServiceException extends Exception {
	private static final long serialVersionUID = -4361072553631227935L;
	
	/** 크립토 예외처리 */
	private CryptoException cryptoException = null;
	
	// 설정 정보 클래스
	private BradezoConfig bradezoConfig = null;

	/**
	 * @param cryptoException
	 */
	public DelfinoServiceException(CryptoException cryptoException) {
		// Constructors without a config use the default configuration for message lookup.
		super(cryptoException);
		this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
		this.cryptoException = cryptoException;
	}
	
	/**
	 * @param cryptoException
	 * @param bradezoConfig
	 */
	public DelfinoServiceException(CryptoException cryptoException, BradezoConfig bradezoConfig) {
		super(cryptoException);
		this.bradezoConfig = bradezoConfig;
		this.cryptoException = cryptoException;
	}
	
	/**
	 * @param cryptoException
	 * @param message
	 */
	public DelfinoServiceException(CryptoException cryptoException, String message) {
		super(message, cryptoException);
		this.cryptoException = cryptoException;
		this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
	}
	
	/**
	 * @param cryptoException
	 * @param bradezoConfig
	 * @param message
	 */
	public DelfinoServiceException(CryptoException cryptoException, BradezoConfig bradezoConfig, String message) {
		super(message, cryptoException);
		this.cryptoException = cryptoException;
		this.bradezoConfig = bradezoConfig;
	}

	/**
	 * 에러 코드 구하기
	 * @return
	 */
	public int getErrorCode() {
		// Requires a non-null cryptoException. Only the VPCG and PKCS7 getters check for null.
		return cryptoException.getErrorCode();
	}

	/**
	 * 오류 사용자 메세지 구하기
	 * @return
	 */
	public String getErrorUserMessage() {
		// Any failure getting or querying ErrorConvert falls back to the CryptoException's own
		// message. A null locale is passed through as is.
		try {
			ErrorConvert errorConvert = ErrorConvert.getInstance(bradezoConfig);
			return errorConvert.getMessage(cryptoException.getErrorCode(), null);
		} catch (Exception e) {
			return cryptoException.getMessage();
		}
	}
	
	/**
	 * 주어진 에러 코드의 사용자 메세지 구하기
	 * @param errorCode
	 * @return
	 */
	public String getErrorUserMessage(int errorCode) {
		try {
			ErrorConvert errorConvert = ErrorConvert.getInstance(bradezoConfig);
			return errorConvert.getMessage(errorCode, null);
		} catch (Exception e) {
			// The fallback is the wrapped exception's message, not a message for the requested
			// errorCode.
			return cryptoException.getMessage();
		}
	}

	/**
	 * 오류 사용자 메세지 구하기
	 * @param locale
	 * @return
	 */
	public String getErrorUserMessage(String locale) {
		try {
			ErrorConvert errorConvert = ErrorConvert.getInstance(bradezoConfig);
			return errorConvert.getMessage(cryptoException.getErrorCode(), locale);
		} catch (Exception e) {
			return cryptoException.getMessage();
		}
	}

	/**
	 * 주어진 에러 코드의 사용자 메세지 구하기
	 * @param errorCode
	 * @param locale
	 * @return
	 */
	public String getErrorUserMessage(int errorCode, String locale) {
		try {
			ErrorConvert errorConvert = ErrorConvert.getInstance(bradezoConfig);
			return errorConvert.getMessage(errorCode, locale);
		} catch (Exception e) {
			return cryptoException.getMessage();
		}
	}

	/**
	 * 서명확인 처리 오류시 원인분석이 가능한 SignerInfoResult 리스트 구하기
	 * @return
	 */
	public List<SignerInfoResult> getSignerInfoResults() {
		return cryptoException.getSignerInfoResults();
	}

	/**
	 * VPCG 제공 에러 정보 구하기
	 * @return
	 */
	public VpcgProviderErrorInfo getVpcgProviderErrorInfo() {
		// Returns null both when there is no CryptoException and when it carries no provider info.
		if (cryptoException == null) {
			return null;
		}
		
		VpcgProviderErrorInfo vpcgProviderErrorInfo = cryptoException.getVpcgProviderErrorInfo();
		if (vpcgProviderErrorInfo != null) {
			return vpcgProviderErrorInfo;
		}
		
		return null;
	}
	
	/**
	 * 서명 오류시 pkcs7SignedData 값 구하기
	 * @return
	 */
	public String getPKCS7SignedData() {
		String result = null;
		
		if (this.cryptoException != null) {
			result = cryptoException.getPkcs7SignedData();
		}
		
		return result;
	}

}
