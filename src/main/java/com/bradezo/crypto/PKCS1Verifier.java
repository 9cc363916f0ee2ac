package com.bradezo.crypto;

import com.bradezo.provider.jce.provider.BradezoProvider;

import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * PKCS#1 형식의 전자서명 검증
 */
public class PKCS1Verifier {
	
	static {
		Security.addProvider(new BradezoProvider());
	}
	
	/**
	 * <b>PKCS#1 형식의 전자서명 검증</b>
	 * <dl>
	 * <dd><ul>
	 * <li>전자서명에 사용된 해쉬 알고리즘을 알아야 함</li>
	 * </ul></dd>
	 * </dl>
	 *
	 * @param algorithm : 전자서명에 사용된 알고리즘
	 * @param tbsData : 전자서명될 데이터 원본
	 * @param signature : 검증대상 전자서명 값
	 * @param signerCert : 서명자의 공개키를 포함하고 있는 인증서
	 * @return boolean : 전자서명 검증 결과
	 * @throws CryptoException
	 * @see CryptoException
	 */
	public boolean verifyPKCS1(PKCS1SignatureAlgorithm algorithm, byte[] tbsData, byte[] signature, X509Certificate signerCert) throws CryptoException {
        
        // signerCert must not be null; this call is outside the try, so that failure is not
        // wrapped.
        PublicKey pubKey = signerCert.getPublicKey();
        boolean isVerified = false;
        
        String algName = algorithm.getSigAlg();
        
        Signature sig = null;
        try {
            // A well-formed signature that does not match returns false. Any thrown error, such as
            // an unknown provider, bad key or malformed signature, becomes SIGN_CHECK_ERROR.
            sig = Signature.getInstance(algName, "Bradezo");
            sig.initVerify(pubKey);
            sig.update(tbsData);
            isVerified = sig.verify(signature);
        } catch (Exception e) {
        	throw new CryptoException(CryptoException.SIGN_CHECK_ERROR, "error has occurred while verifying the pkcs1 signature.", e);
        }
        return isVerified;
    }
}
