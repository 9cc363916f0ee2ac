/*
 * Pairs a public value y with its domain parameters; KCDSAKeyUtil builds it from the INTEGER in a
 * SubjectPublicKeyInfo and the parsed p, q, g.
 */
package com.bradezo.crypto.kcdsa;

import java.math.BigInteger;

/**
 * KCDSA 공개키 y와 도메인 파라미터
 */
public class KCDSAPublicKeyParameters {
	private BigInteger y;
	private KCDSAParameters parameters;

	public KCDSAPublicKeyParameters(BigInteger y, KCDSAParameters parameters) {
		this.y = y;
		this.parameters = parameters;
	}

	public BigInteger getY() {
		return y;
	}

	public KCDSAParameters getParameters() {
		return parameters;
	}
}
