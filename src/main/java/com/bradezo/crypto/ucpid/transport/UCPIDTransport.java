/*
 * Declares how a request's bytes are sent to a host and port, returning either the raw reply bytes
 * or a parsed UCPIDResponse.
 */
package com.bradezo.crypto.ucpid.transport;

import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.response.UCPIDResponse;

public interface UCPIDTransport {
	public byte[] transport(String host, int port, byte[] request)
			throws UCPIDException;

	public UCPIDResponse transportAndConvert(String host, int port,
			byte[] request) throws UCPIDException;
}
