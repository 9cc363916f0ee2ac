package com.bradezo.crypto.kcdsa.key;

import com.bradezo.crypto.kcdsa.KCDSAParameters;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * A JCA public key that also exposes y and its KCDSA domain parameters.
 */
public interface KCDSAPublicKey extends PublicKey {

	/**
	 * Get public key value.
	 */
	public BigInteger getY();

	/**
	 * Get KCDSA parameters.
	 */
	public KCDSAParameters getParams();
}
