/*
 * A checked decryption failure that wraps its cause and converts it to a VpcgSignResultException
 * with the Decrypt_error code.
 */
package com.bradezo.vpcg.sign;

import com.bradezo.vpcg.VpcgSignResultException;

public class DecryptException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecryptException(Throwable cause) {
		super(cause);
	}

	public VpcgSignResultException toVpcgSignResultException() {
		// With only a cause given, getMessage() is the cause's toString().
		return new VpcgSignResultException(VpcgSignResultException.Decrypt_error, getMessage(), this);
	}
}
