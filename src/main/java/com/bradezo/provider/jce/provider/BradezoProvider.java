/*
 * Builds a JCA provider named Bradezo by copying the service entries of a newly created
 * BouncyCastle provider, swapping in one subclass for the RSA PKCS#1 v1.5 cipher. Before the copy,
 * a key-info converter is registered for both KCDSA object identifiers, so KCDSA public keys in a
 * SubjectPublicKeyInfo become KCDSAPublicKeyImpl through KCDSAKeyUtil. The subclass wraps doFinal
 * so that a DataLengthException reaches callers as a BadPaddingException.
 */
package com.bradezo.provider.jce.provider;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.kcdsa.KCDSAKeyUtil;
import com.bradezo.crypto.kcdsa.KCDSAParameterException;
import com.bradezo.crypto.kcdsa.key.KCDSAPublicKeyImpl;

/**
 * "Bradezo" 보안 제공자: BouncyCastle 의 알고리즘을 같은 이름으로 제공한다.
 * 인증서의 KCDSA 공개키(id_kcdsa, id_kcdsa1)는 KCDSAPublicKeyImpl 로 읽는다.
 * RSA PKCS#1 v1.5 암호는 RSAPKCS1v1_5Cipher 이다.
 */
public final class BradezoProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "Bradezo";

	public BradezoProvider() {
		super(PROVIDER_NAME, 1.66, "Bradezo Security Provider (BouncyCastle algorithms)");
		BouncyCastleProvider bouncyCastle = new BouncyCastleProvider();
		bouncyCastle.addKeyInfoConverter(KISAObjectIdentifiers.id_kcdsa, KCDSA_KEY_INFO_CONVERTER);
		bouncyCastle.addKeyInfoConverter(KISAObjectIdentifiers.id_kcdsa1, KCDSA_KEY_INFO_CONVERTER);
		for (Map.Entry<Object, Object> entry : bouncyCastle.entrySet()) {
			// Keys starting with Provider. describe the BouncyCastle provider itself; skipping
			// them leaves this provider's own name, version and info in place.
			if (!entry.getKey().toString().startsWith("Provider.")) {
				// Only the entry whose value is exactly the PKCS1v1_5Padding class name is
				// redirected; every other entry keeps its BouncyCastle value.
				put(entry.getKey(), CipherSpi.PKCS1v1_5Padding.class.getName().equals(entry.getValue())
						? RSAPKCS1v1_5Cipher.class.getName() : entry.getValue());
			}
		}
	}

	private static final AsymmetricKeyInfoConverter KCDSA_KEY_INFO_CONVERTER = new AsymmetricKeyInfoConverter() {
		public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException {
			try {
				// The algorithm id passed on is the dotted OID string of whichever of the two
				// KCDSA identifiers matched.
				return new KCDSAPublicKeyImpl(KCDSAKeyUtil.getKCDSAPublicKeyParams(keyInfo), keyInfo.getAlgorithm().getAlgorithm().getId());
			} catch (KCDSAParameterException e) {
				// generatePublic may only throw IOException, so the parameter failure is rethrown
				// as one, keeping its message and cause.
				throw new IOException(e.getMessage(), e);
			}
		}

		public PrivateKey generatePrivate(PrivateKeyInfo keyInfo) {
			return null;
		}
	};

	/** BouncyCastle 의 RSA PKCS#1 v1.5 암호: 모듈러스 이상인 입력은 DataLengthException 대신 BadPaddingException 이다. */
	public static class RSAPKCS1v1_5Cipher extends CipherSpi.PKCS1v1_5Padding {
		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
			try {
				return super.engineDoFinal(input, inputOffset, inputLen);
			} catch (DataLengthException e) {
				// DataLengthException is unchecked. Rethrowing it as BadPaddingException lets it
				// reach callers through an exception Cipher.doFinal already declares; only the
				// message is kept, not the cause.
				throw new BadPaddingException(e.getMessage());
			}
		}
	}
}
