package com.bradezo.crypto.kcdsa;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * TTAS.KO-12.0001 KCDSA 서명 생성과 검증.
 * 서명값은 KCDSASignatureValue ::= SEQUENCE { r BIT STRING, s INTEGER } 로 인코딩한다.
 */
public class KCDSAImpl extends KCDSA {

	public KCDSAImpl(String hashAlgorithm) throws NoSuchAlgorithmException {
		super(hashAlgorithm);
	}

	public byte[] sign() throws SignatureException {
		if(x == null)
			throw new SignatureException("kcdsa is not initialized for signing.");

		//1. H = h(z || M)
		BigInteger h = new BigInteger(1, digest());

		//2. 난수 k (0 < k < q)
		BigInteger k;
		// Rejection sampling: draws bBitsLen random bits and retries until 0 < k < q.
		do {
			k = new BigInteger(bBitsLen, random);
		} while(k.signum() == 0 || k.compareTo(q) >= 0);

		//3. R = h(W), W = g^k mod p
		byte[] r = hashW(g.modPow(k, p));

		//4. E = (R xor H) mod q, S = x(k - E) mod q
		BigInteger e = new BigInteger(1, r).xor(h).mod(q);
		// BigInteger.mod never returns a negative value, so s stays in [0, q) even when k < e.
		BigInteger s = x.multiply(k.subtract(e)).mod(q);

		try {
			return new DERSequence(new ASN1Encodable[] { new DERBitString(r), new ASN1Integer(s) }).getEncoded(ASN1Encoding.DER);
		} catch (IOException ex) {
			throw new SignatureException("error occured while encoding kcdsa signature.-" + ex.getMessage());
		}
	}

	public boolean verify(byte[] signature) throws SignatureException {
		if(y == null)
			throw new SignatureException("kcdsa is not initialized for verifying.");

		byte[] r;
		BigInteger s;
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(signature);
			r = DERBitString.getInstance(seq.getObjectAt(0)).getBytes();
			s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		} catch (RuntimeException ex) {
			//다음 메시지를 위해 해시를 z로 다시 시작한다.
			digest();
			update(toByteArray(z, 512));
			throw new SignatureException("invalid kcdsa signature encoding.-" + ex.getMessage());
		}

		//1. H' = h(z || M')
		BigInteger h = new BigInteger(1, digest());

		//2. E' = (R' xor H') mod q, W' = y^S' g^E' mod p
		BigInteger e = new BigInteger(1, r).xor(h).mod(q);
		BigInteger w = y.modPow(s, p).multiply(g.modPow(e, p)).mod(p);

		//3. h(W') == R' 이고 0 < S' < q
		return MessageDigest.isEqual(hashW(w), r) && s.signum() > 0 && s.compareTo(q) < 0;
	}

	/*
	 * 선택된 해시의 값을 반환한다(해시는 초기 상태가 된다).
	 */
	private byte[] digest() {
		// HAS160 and SHA1 are matched explicitly; every other type uses SHA-256. Each digest()
		// call also resets the chosen hash.
		if(hashAlgorithmType == HashAlgorithm.HAS160)
			return has160.digest();
		else if(hashAlgorithmType == HashAlgorithm.SHA1)
			return sha1.digest();
		return sha256.digest();
	}

	/*
	 * h(W)를 |p| 비트 길이의 W로 계산하고, 다음 메시지를 위해 해시를 z로 다시 시작한다.
	 */
	private byte[] hashW(BigInteger w) {
		update(toByteArray(w, p.bitLength()));
		byte[] result = digest();
		update(toByteArray(z, 512));
		return result;
	}
}
