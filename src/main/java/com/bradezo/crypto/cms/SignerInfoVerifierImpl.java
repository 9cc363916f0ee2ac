package com.bradezo.crypto.cms;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

/**
 * 서명자(SignerInfo)의 서명을 공개키로 검증한다.
 */
public class SignerInfoVerifierImpl extends SignerInfoVerifier {

	public boolean verify(SignerInformation signerInfo, PublicKey key, String jceProvider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, IllegalAccessException, InvocationTargetException {
		// KCDSA 서명자(digest 1.2.410.200004.1.2, signature 1.2.410.200004.1.{1,8,9,21,22,23})는 DigOutputStream/SigOutputStream 으로 검증한다.
		try {
			return signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(getProvider(jceProvider)).build(key));
		} catch (OperatorCreationException e) {
			throw new CMSException("can not create the verifier: " + e.getMessage(), e);
		}
	}
}
