package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;

/**
 * User confirm format will be verified
 *
 */
class SignVerifyWithUserConfirmFormat extends SignVerifyWorker {
	private String expectedUserConfirmFormat;
	// @throws NullPointerException if bradezoConfig is null
	SignVerifyWithUserConfirmFormat(BradezoConfig bradezoConfig, String userConfirmFormat) {
		super(bradezoConfig);
		this.expectedUserConfirmFormat = userConfirmFormat;
	}

	// @throws com.bradezo.crypto.CryptoException if there is no user confirm format in signed data(resultCode: -1801) 
	// @throws com.bradezo.crypto.CryptoException if user confirm format is not equal to the expected one(resultCode: -1802) 
	@Override
	protected void verifyOptionalData() throws CryptoException {
		String userConfirmFormat = null;
		try {
			userConfirmFormat = pkcs7Verifier.getUserConfirmFormatRawData();
		} catch (CryptoException e) {
			throw e;
		} 
		// Absence gets its own code (-1801) before any comparison, so a missing format is never
		// reported as a mismatch.
		if (userConfirmFormat == null) {
			throw new CryptoException(CryptoException.USER_CONFIRM_FORMAT_NONE, "threre is no user confirm foramt in the sigend data.");
		}
		// Exact, case-sensitive comparison. A null expected format makes every present format fail
		// with -1802.
		if (!userConfirmFormat.equals(expectedUserConfirmFormat)) {
			throw new CryptoException(CryptoException.USER_CONFIRM_FORMAT_NOT_EQUAL, "user confirm format[" + userConfirmFormat + "] is not equal to expected user confirm format.[" + expectedUserConfirmFormat + "]");
		}
	}
}
