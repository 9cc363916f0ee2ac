/*
 * Tests KCDSA signing and verification end to end: fresh domain parameters, a HAS160WithKCDSA
 * signature, the public key placed in an X.509 certificate, its parameters read back by
 * KCDSAKeyUtil and the signature verified, and rejection of a certificate whose key has no
 * parameters.
 */
package com.bradezo.crypto.kcdsa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.kcdsa.key.KCDSAPrivateKeyImpl;
import com.bradezo.crypto.kcdsa.key.KCDSAPublicKeyImpl;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class KCDSAImplTest {

	// certificate of the KCDSA public key, issued by a throwaway EC key
	private static X509Certificate certificate(SubjectPublicKeyInfo spki) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 60000), new X500Name("CN=KCDSA"), spki);
		// Any EC key can sign the certificate; only the subject key and its parameters matter to
		// the test.
		byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kpg.generateKeyPair().getPrivate())).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	public void signatureVerifiesWithCertificateKeyAndFailsOnChangedByte() throws Exception {
		// p = 2qJ + 1 (1024 bits), q 160 bits, g = h^(2J) mod p; x in [1, q-1], y = g^(x^-1 mod q) mod p
		SecureRandom random = new SecureRandom();
		BigInteger q = BigInteger.probablePrime(160, random), j, p;
		do {
			// q is 160 bits and j, with bit 863 set, is 864 bits, so 2qj + 1 has 1024 or 1025
			// bits; the loop retries until it has exactly 1024 and is probably prime.
			j = new BigInteger(864, random).setBit(863);
			p = q.multiply(j).shiftLeft(1).add(BigInteger.ONE);
		} while (p.bitLength() != 1024 || !p.isProbablePrime(64));
		// Since p - 1 = 2qJ, g^q = 2^(p-1) = 1 mod p, so g lies in the subgroup of order q.
		BigInteger g = BigInteger.valueOf(2).modPow(j.shiftLeft(1), p);
		KCDSAParameters params = new KCDSAParameters(p, q, g);
		// A 159-bit value plus one lies in [1, 2^159], below q, which is a prime of at least
		// 2^159.
		BigInteger x = new BigInteger(159, random).add(BigInteger.ONE);
		BigInteger y = g.modPow(x.modInverse(q), p);

		byte[] message = "KCDSA 서명 대상".getBytes("UTF-8");
		KCDSA signer = HAS160WithKCDSA.getInstance();
		signer.initSign(new KCDSAPrivateKeyImpl(new KCDSAPrivateKeyParameters(x, params)));
		signer.update(message);
		byte[] signature = signer.sign();

		X509Certificate cert = certificate(SubjectPublicKeyInfo.getInstance(
				new KCDSAPublicKeyImpl(new KCDSAPublicKeyParameters(y, params)).getEncoded()));
		KCDSA verifier = HAS160WithKCDSA.getInstance();
		// The verifier's key is rebuilt from the certificate rather than reused, so the encode and
		// parse path is tested too.
		verifier.initVerify(new KCDSAPublicKeyImpl(KCDSAKeyUtil.getKCDSAPublicKeyParams(cert)));
		verifier.update(message);
		assertTrue(verifier.verify(signature));

		// Flipping the low bit of the first byte must make the same signature fail.
		message[0] ^= 1;
		verifier.update(message);
		assertFalse(verifier.verify(signature));
	}

	@Test(expected = KCDSAParameterException.class)
	public void certificateWithoutParametersIsRejected() throws Exception {
		// The algorithm identifier has no parameters and the key is a bare integer, so no domain
		// parameters can be read.
		KCDSAKeyUtil.getKCDSAPublicKeyParams(certificate(
				new SubjectPublicKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_kcdsa), new ASN1Integer(5))));
	}
}
