/*
 * Verifies one CMS signer's signature with a public key. Signers whose digest is HAS-160 and whose
 * signature OID is in the KCDSA list are verified by hand with HAS160WithKCDSA; all others go
 * through BouncyCastle's JcaSimpleSignerInfoVerifierBuilder. The hand-written path reads private
 * members of SignerInformation by reflection to get the content, the precomputed digest and the
 * message-digest attribute. A renamed member in the library therefore appears as a reflection
 * exception from verify.
 */
package com.bradezo.crypto.cms;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.hash.Has160;
import com.bradezo.crypto.kcdsa.HAS160WithKCDSA;
import com.bradezo.crypto.kcdsa.KCDSA;
import com.bradezo.crypto.kcdsa.key.KCDSAPublicKey;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.List;

/**
 * 서명자(SignerInfo)의 서명을 공개키로 검증한다.
 */
public class SignerInfoVerifierImpl extends SignerInfoVerifier {

	/**
	 * Signature OIDs that select the KCDSA path when paired with the HAS-160 digest OID. A KCDSA
	 * OID paired with any other digest falls through to BouncyCastle.
	 */
	private static final List<String> KCDSA_SIGNATURE_OIDS = Arrays.asList(KISAObjectIdentifiers.id_kcdsa.getId(),
			KISAObjectIdentifiers.id_kcdsaWithHAS160.getId(), KISAObjectIdentifiers.id_kcdsaWithSHA1.getId(),
			KISAObjectIdentifiers.id_kcdsa1.getId(), KISAObjectIdentifiers.id_kcdsa1WithHAS160.getId(),
			KISAObjectIdentifiers.id_kcdsa1WithSHA1.getId());

	public boolean verify(SignerInformation signerInfo, PublicKey key, String jceProvider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, IllegalAccessException, InvocationTargetException {
		// KCDSA 서명자(digest 1.2.410.200004.1.2, signature 1.2.410.200004.1.{1,8,9,21,22,23})는 DigOutputStream/SigOutputStream 으로 검증한다.
		if (signerInfo.getDigestAlgOID().equals(KISAObjectIdentifiers.id_has160.getId())
				&& KCDSA_SIGNATURE_OIDS.contains(signerInfo.getEncryptionAlgOID())) {
			return verifyKCDSA(signerInfo, key);
		}
		try {
			// getProvider turns the provider name into the Provider passed to BouncyCastle. A
			// failure to build the verifier is rethrown as a CMSException so callers handle a
			// single type.
			return signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(getProvider(jceProvider)).build(key));
		} catch (OperatorCreationException e) {
			throw new CMSException("can not create the verifier: " + e.getMessage(), e);
		}
	}

	/*
	 * 서명속성이 있으면 내용의 HAS-160 해시를 message-digest 속성과 비교하고 DER 서명속성에 대한 서명을, 없으면 내용에 대한 서명을 검증한다.
	 */
	private boolean verifyKCDSA(SignerInformation signerInfo, PublicKey key) throws NoSuchAlgorithmException, CMSException, IllegalAccessException, InvocationTargetException {
		// The key type is checked before any content is read, so a non-KCDSA key fails fast with a
		// CMSException.
		if (!(key instanceof KCDSAPublicKey))
			throw new CMSException("the signer's public key is not a KCDSA key.");
		CMSProcessable content = (CMSProcessable) getField(SignerInformation.class, "content").get(signerInfo);
		try {
			KCDSA kcdsa = HAS160WithKCDSA.getInstance();
			kcdsa.initVerify((KCDSAPublicKey) key);
			SigOutputStream sigOut = new SigOutputStream(kcdsa);
			// Without signed attributes, the signature covers the content bytes themselves, so
			// attached content is required.
			if (signerInfo.getSignedAttributes() == null) {
				if (content == null)
					throw new CMSException("no content specified for signature verification.");
				content.write(sigOut);
			} else {
				// With signed attributes, the content must first match the message-digest
				// attribute, and only then is the signature checked over the attributes. A
				// mismatch throws CMSSignerDigestMismatchException instead of returning false.
				byte[] digest;
				if (content != null) {
					Has160 has160 = new Has160();
					content.write(new DigOutputStream(has160));
					digest = has160.digest();
				} else {
					// 해시값으로 만든 detached 서명
					digest = (byte[]) getField(SignerInformation.class, "resultDigest").get(signerInfo);
				}
				// getSingleValuedSignedAttribute is private in SignerInformation and is reached by
				// reflection; it returns null when the attribute is absent, which is then reported
				// as missing.
				ASN1OctetString messageDigest = (ASN1OctetString) getMethod(SignerInformation.class, "getSingleValuedSignedAttribute",
						ASN1ObjectIdentifier.class, String.class).invoke(signerInfo, CMSAttributes.messageDigest, "message-digest");
				if (messageDigest == null)
					throw new CMSException("the message-digest signed attribute is missing.");
				if (!MessageDigest.isEqual(digest, messageDigest.getOctets()))
					throw new CMSSignerDigestMismatchException("message-digest attribute value does not match calculated value");
				// The DER encoding of the signed attributes is what the signer signed, so exactly
				// those bytes are fed to the verifier.
				sigOut.write(signerInfo.getEncodedSignedAttributes());
			}
			// Any key, signature or stream error during the steps above is turned into a
			// CMSException with its cause kept; only a wrong signature gives false.
			return kcdsa.verify(signerInfo.getSignature());
		} catch (InvalidKeyException e) {
			throw new CMSException("can not initialize the KCDSA verifier: " + e.getMessage(), e);
		} catch (SignatureException e) {
			throw new CMSException("KCDSA signature problem: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CMSException("can not process the signed content: " + e.getMessage(), e);
		}
	}
}
