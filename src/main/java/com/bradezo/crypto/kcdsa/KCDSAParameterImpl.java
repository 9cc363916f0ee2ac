/*
 * Encodes KCDSA domain parameters as a DER SEQUENCE of three INTEGERs, built from the p, q and g
 * given to the constructor.
 */
package com.bradezo.crypto.kcdsa;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

/**
 * KCDSAParameters ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }
 */
public class KCDSAParameterImpl extends ASN1Object implements KCDSAParameter {
	private BigInteger p;
	private BigInteger q;
	private BigInteger g;

	public KCDSAParameterImpl(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	public ASN1Primitive toASN1Primitive() {
		// The order p, q, g matches positions 0, 1 and 2, which is where KCDSAKeyUtil reads them
		// back when parsing a key's algorithm parameters.
		return new DERSequence(new ASN1Encodable[] { new ASN1Integer(p), new ASN1Integer(q), new ASN1Integer(g) });
	}
}
