package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.pkcs7.SignedDataProvider;

/**
 * Nonce will be verified(delfino nonce)
 *
 */
class SignVerifyWithNonce extends SignVerifyWorker {
	public static final String NONCE_NAME_DEFAULT = "delfinoNonce";
	private String sessionNonce;
	
	// @throws NullPointerException if bradezoConfig is null
	SignVerifyWithNonce(BradezoConfig bradezoConfig, String sessionNonce) {
		super(bradezoConfig);
		this.sessionNonce = sessionNonce;
	}

	// @throws com.bradezo.crypto.CryptoException if nonce value in signed data and session nonce is not equal (resultCode: -1901) 
	@Override
	protected void verifyOptionalData() throws CryptoException {
		// Falls back to NONCE_NAME_DEFAULT when "nonce.name" is not configured.
		String nonceKeyName = bradezoConfig.getProperty("nonce.name", NONCE_NAME_DEFAULT);
		
		// kakao AUTH / LOGIN signatures skip the nonce check
		if (pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.kakao) {
			if (pkcs7Verifier.getSignType().equals("AUTH") || pkcs7Verifier.getSignType().equals("LOGIN")) {
				return;
			}
		}

		// A JSON handler may return the value of its own fixed nonce key here instead of the one
		// under nonceKeyName.
		String nonce = pkcs7Verifier.getNonce(nonceKeyName);

		if (nonce == null) {
			throw new CryptoException(CryptoException.NONCE_VALUE_NULL, "there is no nonce in signed data.");
		}

		// Exact, case-sensitive match. A null sessionNonce always fails here, because nonce is
		// already known to be non-null.
		if (!nonce.equals(sessionNonce)) {
			throw new CryptoException(CryptoException.NONCE_CHECK_FAIL, "singed data's nonce value[" + nonce + "] is different with session nonce[" + sessionNonce + "]");
		}
	}
}
