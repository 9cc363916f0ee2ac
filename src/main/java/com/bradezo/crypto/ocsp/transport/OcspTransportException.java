/*
 * Checked exception for transport failures; the HTTP transport wraps URL, connection, write and
 * parse IOExceptions in it as the cause.
 */
package com.bradezo.crypto.ocsp.transport;

/**
 * exception for the protocol layer.
 */
public class OcspTransportException extends Exception {

	private static final long serialVersionUID = -4239289937096411843L;

	public OcspTransportException() {
		super();
	}

	public OcspTransportException(String message) {
		super(message);
	}

	public OcspTransportException(String message, Throwable cause) {
		super(message, cause);
	}

	public OcspTransportException(Throwable cause) {
		super(cause);
	}

}
