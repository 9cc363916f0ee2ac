/*
 * Pairs a KCDSA private value x with its domain parameters; both are set once in the constructor
 * and only read afterwards.
 */
package com.bradezo.crypto.kcdsa;

import java.math.BigInteger;

/**
 * KCDSA 개인키 x와 도메인 파라미터
 */
public class KCDSAPrivateKeyParameters {
	private BigInteger x;
	private KCDSAParameters parameters;

	public KCDSAPrivateKeyParameters(BigInteger x, KCDSAParameters parameters) {
		this.x = x;
		this.parameters = parameters;
	}

	public BigInteger getX() {
		return x;
	}

	public KCDSAParameters getParameters() {
		return parameters;
	}
}
