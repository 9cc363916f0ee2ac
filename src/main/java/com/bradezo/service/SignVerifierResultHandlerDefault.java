/*
 * Concrete subclass with no added behaviour, so the abstract SignVerifierResultHandler can be
 * instantiated with or without a BradezoConfig.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.pkcs7.PKCS7VerifyIF;

/**
 * PKCS7(SignedData) 정보 추출 및 검증을 위한 서비스 클래스
 */
public class SignVerifierResultHandlerDefault extends SignVerifierResultHandler {

    public SignVerifierResultHandlerDefault(PKCS7VerifyIF pkcs7Verifier) {
        super(pkcs7Verifier);
    }

    public SignVerifierResultHandlerDefault(PKCS7VerifyIF pkcs7Verifier, BradezoConfig bradezoConfig) {
        super(pkcs7Verifier, bradezoConfig);
    }

}
