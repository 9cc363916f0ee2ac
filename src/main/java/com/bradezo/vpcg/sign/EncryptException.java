/*
 * A checked exception that wraps the cause of an encryption failure.
 */
package com.bradezo.vpcg.sign;

public class EncryptException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptException(Throwable cause) {
		super(cause);
	}
}
