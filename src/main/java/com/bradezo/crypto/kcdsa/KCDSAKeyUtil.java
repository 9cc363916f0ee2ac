package com.bradezo.crypto.kcdsa;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * 인증서에서 KCDSA 공개키 정보를 꺼내는 유틸리티
 */
public class KCDSAKeyUtil {

	/**
	 * 인증서의 SubjectPublicKeyInfo에서 KCDSA 공개키 y(INTEGER)와 파라미터(SEQUENCE {p, q, g})를 꺼낸다.
	 * @exception KCDSAParameterException 인증서에 KCDSA 파라미터가 없을 때
	 */
	public static KCDSAPublicKeyParameters getKCDSAPublicKeyParams(X509Certificate cert) throws IOException, KCDSAParameterException, CertificateEncodingException {
		return getKCDSAPublicKeyParams(TBSCertificate.getInstance(cert.getTBSCertificate()).getSubjectPublicKeyInfo());
	}

	/** SubjectPublicKeyInfo 에서 KCDSA 공개키 y 와 파라미터를 꺼낸다. */
	public static KCDSAPublicKeyParameters getKCDSAPublicKeyParams(SubjectPublicKeyInfo spki) throws IOException, KCDSAParameterException {
		ASN1Encodable params = spki.getAlgorithm().getParameters();
		if(!(params instanceof ASN1Sequence) || ((ASN1Sequence) params).size() < 3)
			throw new KCDSAParameterException("no KCDSA parameters in the certificate's public key.");

		ASN1Sequence seq = (ASN1Sequence) params;
		KCDSAParameters kcdsaParams = new KCDSAParameters(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), ASN1Integer.getInstance(seq.getObjectAt(2)).getValue());

		return new KCDSAPublicKeyParameters(ASN1Integer.getInstance(spki.parsePublicKey()).getValue(), kcdsaParams);
	}
}
