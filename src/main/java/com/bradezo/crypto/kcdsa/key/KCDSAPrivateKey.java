package com.bradezo.crypto.kcdsa.key;

import com.bradezo.crypto.kcdsa.KCDSAParameters;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * A JCA private key that also exposes x and its KCDSA domain parameters.
 */
public interface KCDSAPrivateKey extends PrivateKey {

	/**
	 * Get private key exponent.
	 */
	public BigInteger getX();

	/**
	 * Get KCDSA parameters.
	 */
	public KCDSAParameters getParams();
}
