package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.SignerInfoResult;

import java.util.List;

/**
 * VID and Nonce will be verified(you do not have to set nonce name when nonce name is "nonce")
 *
 */
public class SignVerifyWithVIDAndNonce extends SignVerifyWorker {
	private String random;
	private String idn;
	private String sessionNonce;
	
	SignVerifyWithVIDAndNonce(BradezoConfig bradezoConfig, String random, String idn, String sessionNonce) {
		super(bradezoConfig);
		this.random = random;
		this.idn = idn;
		this.sessionNonce = sessionNonce;
	}
	
	// @throws com.bradezo.crypto.CryptoException if idn or random is empty(resultCode: -402, -403)
	// @throws com.bradezo.crypto.CryptoException if VID is not valid(resultCode: -1701)
	// @throws com.bradezo.crypto.CryptoException if nonce value in signed data and session nonce is not equal (resultCode: -1901)
	@Override
	protected void verifyOptionalData() throws CryptoException {
		
		String idnValue = null;
		// This is checked first, so an empty idn fails with -402 before any R lookup.
		if (idn == null || idn.length() == 0) {
			throw new CryptoException(CryptoException.VID_INVALID_PARAM_IDN_VALUE, "idn value is empty.");
		}
		
		// R is taken from the first signer info that carries the VID attribute, and its idn is
		// ignored. If none has it, -403 follows.
		if (random == null || random.getBytes().length == 0) {
			List<SignerInfoResult> signerInfoResultList = pkcs7Verifier.getSignerInfoResults();
			List<String> idnAndVidRandomList = null;
			if (signerInfoResultList != null && signerInfoResultList.size() > 0) {
				for(SignerInfoResult signerInfoResult : signerInfoResultList) {
					if ((idnAndVidRandomList = extractIdnAndRvalueFromSignerInfo(signerInfoResult)) != null) {
						break;
					}
				}
			}
			if (idnAndVidRandomList != null) {
				random = idnAndVidRandomList.get(1);
			}
		}
		
		// idn이 embededIdn이면 vid.idn.name 에 등록된 이름으로
		// signed parameter에서 끌어다 쓴다
		// SignVerifyWithVID에도 있음
		if (SignVerifier.EMBEDED_IDN.equals(idn)) {
			String idnName = bradezoConfig.getProperty("vid.idn.name", "idn");
			idnValue = pkcs7Verifier.getSignedParameter(idnName);
		} else {
			idnValue = idn;
		}
		
		boolean isValidVID = false;
		if (random == null || random.getBytes().length == 0) {
			throw new CryptoException(CryptoException.VID_INVALID_PARAM_RANDOM_VALUE, "random(R) value is empty.");
		} else {
			try {
				isValidVID = certificateVerifier.isValidVID(random, idnValue);
			} catch (CryptoException e) {
				// The original exception is chained as the cause here.
				throw new CryptoException(CryptoException.VID_PARSING_ERROR, "error has occured while parsing the vid.", e);
			}

			if (!isValidVID) {
				throw new CryptoException(CryptoException.VID_CHECK_FAIL, "is not valid VID.");
			}
			
			// Both classes read "nonce.name", but when it is unset this default differs from
			// NONCE_NAME_DEFAULT in SignVerifyWithNonce, so the two checks read different
			// parameters.
			String nonceName = bradezoConfig.getProperty("nonce.name", "nonce");
			// nonce
			String nonce = pkcs7Verifier.getSignedParameter(nonceName);
			// The nonce is checked only after the VID passes. It is read with getSignedParameter,
			// so a JSON handler's fallback to its fixed nonce key does not apply here.
			if (nonce == null) {
				throw new CryptoException(CryptoException.NONCE_VALUE_NULL, "there is no nonce in signed data.");
			}

			// Exact match. A null sessionNonce always fails.
			if (!nonce.equals(sessionNonce)) {
				throw new CryptoException(CryptoException.NONCE_CHECK_FAIL, "singed data's nonce value[" + nonce + "] is different with session nonce[" + sessionNonce + "]");
			}
		}
	}
}
