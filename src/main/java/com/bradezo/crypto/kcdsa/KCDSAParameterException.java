package com.bradezo.crypto.kcdsa;

/**
 * 인증서에서 KCDSA 파라미터를 얻지 못했을 때 발생하는 예외
 */
public class KCDSAParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public KCDSAParameterException(String message) {
		super(message);
	}
}
