/*
 * Holds the DER bytes of an OCSP request together with the nonce sent in it and the
 * per-certificate info list. Arrays and list are stored by reference, and the setters replace them
 * without copying.
 */
package com.bradezo.crypto.ocsp.request;

import java.util.List;

public class OcspRequestMessage {
	private byte[] ocspReq;
	private byte[] nonce;
	/**
	 * Entries follow the order in which the requests were added to the builder.
	 */
	private List<OcspSingleRequestInfo> ocspSingleRequestInfoList;
	
	public OcspRequestMessage(byte[] ocspReq, byte[] nonce, List<OcspSingleRequestInfo> ocspSingleRequestInfoList) {
		this.ocspReq = ocspReq;
		this.nonce = nonce;
		this.ocspSingleRequestInfoList = ocspSingleRequestInfoList;
	}
	
	public byte[] getOcspReq() {
		return ocspReq;
	}
	public void setOcspReq(byte[] ocspReq) {
		this.ocspReq = ocspReq;
	}
	public byte[] getNonce() {
		return nonce;
	}
	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}
	public List<OcspSingleRequestInfo> getOcspSingleRequestInfoList() {
		return ocspSingleRequestInfoList;
	}
	public void setOcspSingleRequestInfoList(
			List<OcspSingleRequestInfo> ocspSingleRequestInfoList) {
		this.ocspSingleRequestInfoList = ocspSingleRequestInfoList;
	}
	
	
}
