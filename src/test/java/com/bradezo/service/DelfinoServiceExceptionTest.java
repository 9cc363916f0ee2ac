/*
 * Tests that DelfinoServiceException takes its user messages from the configuration's error
 * information.
 */
package com.bradezo.service;

import static org.junit.Assert.*;

import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;

public class DelfinoServiceExceptionTest {

	@Test
	public void userMessageComesFromErrorInfoConf() {
		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		// Wraps a revocation CryptoException; the user message is looked up by that exception's
		// code.
		DelfinoServiceException e = new DelfinoServiceException(new CryptoException(CryptoException.CRL_VALIDATION_CERT_REVOKED, "revoked"), config);
		assertEquals("폐지된 인증서입니다.", e.getErrorUserMessage());
		// For -9999 the expected text is a general message that quotes 9999, the absolute value of
		// the code.
		assertEquals("전자서명 처리 중 오류가 발생했습니다. (오류코드: 9999)", e.getErrorUserMessage(-9999));
	}
}
