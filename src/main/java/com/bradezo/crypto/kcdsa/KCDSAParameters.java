/*
 * Holds the KCDSA domain parameters p, q and g, which KCDSAKeyUtil fills from positions 0, 1 and 2
 * of a key's algorithm parameters; there are no setters.
 */
package com.bradezo.crypto.kcdsa;

import java.math.BigInteger;

/**
 * KCDSA 도메인 파라미터(p, q, g)
 */
public class KCDSAParameters {
	private BigInteger p;
	private BigInteger q;
	private BigInteger g;

	public KCDSAParameters(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	public BigInteger getP() {
		return p;
	}

	public BigInteger getQ() {
		return q;
	}

	public BigInteger getG() {
		return g;
	}
}
