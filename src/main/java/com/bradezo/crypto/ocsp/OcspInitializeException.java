/*
 * Checked exception raised while loading OCSP settings; unlike OcspException it carries no error
 * code, only a message and an optional cause.
 */
package com.bradezo.crypto.ocsp;

public class OcspInitializeException extends Exception{

	private static final long serialVersionUID = 8603866326097751471L;
	
	// Exception handling
	public OcspInitializeException() {
		super();
	}

	public OcspInitializeException(String message) {
		super(message);
	}

	public OcspInitializeException(String message, Throwable cause) {
		super(message, cause);
	}

	public OcspInitializeException(Throwable cause) {
		super(cause);
	}

}
