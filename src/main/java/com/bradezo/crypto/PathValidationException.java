package com.bradezo.crypto;

/**
 * 인증서 경로 검증(CRL 검증 포함) 실패. 오류 코드는 CryptoException 의 코드.
 */
public class PathValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public PathValidationException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	public PathValidationException(int errorCode, String message, Exception reason) {
		super(message, reason);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
