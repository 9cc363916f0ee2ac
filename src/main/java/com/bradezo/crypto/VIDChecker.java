/*
 * Decides whether a certificate's embedded VID hash matches a given idn and random value. checkVID
 * unwraps the subjectAltName extension and looks for the otherName whose type equals
 * IdentifyData.OID. It fills the VID read from that entry with the supplied values, hashes its
 * encoding twice and compares the result with the stored hash.
 */
package com.bradezo.crypto;

import com.bradezo.service.VID;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * 인증서 VID 검증: subjectAltName 의 otherName(1.2.410.200004.10.1.1) IdentifyData 의 VID 해시값과
 * VID 해시 알고리즘으로 두 번 해시한 SEQUENCE { PrintableString idn, BIT STRING random } 을 비교한다.
 */
public class VIDChecker {

	public static boolean checkVID(X509Certificate cert, String idn, byte[] random) throws IOException, NoSuchAlgorithmException {
		// No subjectAltName extension means there is nothing to match against, so the answer is
		// false.
		byte[] bytes = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if (bytes == null) {
			return false;
		}
		// getExtensionValue returns the value still wrapped in an OCTET STRING; fromExtensionValue
		// removes that layer before GeneralNames parses it.
		GeneralName[] names = GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(bytes)).getNames();
		for (GeneralName name : names) {
			if (name.getTagNo() != GeneralName.otherName) {
				continue;
			}
			ASN1Sequence otherName = ASN1Sequence.getInstance(name.getName());
			if (!IdentifyData.OID.equals(ASN1ObjectIdentifier.getInstance(otherName.getObjectAt(0)).getId())) {
				continue;
			}
			// Only the first otherName with the matching OID is examined; its comparison result is
			// returned even if later names also match.
			VID vid = IdentifyData.getInstance(otherName.getObjectAt(1)).getUserInfo().getVID();
			vid.setCi(idn);
			vid.setRandom(random);
			// The digest algorithm is looked up from the OID stored in the VID itself, so an OID
			// that the installed providers do not know throws NoSuchAlgorithmException. The inner
			// digest() resets md, which lets the same instance compute the outer hash.
			MessageDigest md = MessageDigest.getInstance(vid.getHashAlgID().getAlgorithm().getId());
			byte[] hashed = md.digest(md.digest(vid.getEncoded()));
			return Arrays.equals(hashed, vid.getHashedData());
		}
		return false;
	}
}
