/*
 * Declares the steps an OCSP request generator combines: issuer lookup, subject key identifier
 * extraction, CertID creation, extensions, requestor name and signing. It also holds the config
 * and nonce as shared protected state. Builders and certificate arrays are typed Object, so each
 * subclass casts them to its own library types.
 */
package com.bradezo.crypto.ocsp.request;

import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public abstract class OcspRequestGenerator {
	
	protected OcspConfig ocspConfig;
	
	/**
	 * The raw nonce of the most recent request built with nonces enabled.
	 */
	protected byte[] nonce;
	
	protected abstract X509Certificate findIssuerCert(X509Certificate targetCert) throws OcspException;
	
	public abstract OcspRequestMessage genOcspReqMsg(X509Certificate targetCert) throws OcspException;
	
	public abstract OcspRequestMessage genOcspReqMsg(X509Certificate[] targetCerts) throws OcspException;

	abstract byte[] getSubjectKeyIdentifier(X509Certificate cert) throws CertificateEncodingException, IOException;
	
	protected abstract void makeCertID(Object ocspReqGenBuilder, X509Certificate issuerCert, BigInteger serialNumber, OcspSingleRequestInfo ocspSingleRequestInfo) throws OcspException;

	protected abstract void makeExtensions(Object ocspReqGenBuilder) throws OcspException;

	protected abstract void makeRequestName(Object ocspReqGenBuilder) throws OcspException;

	protected abstract Object makeSignature(Object ocspReqGenBuilder, Object[] x509Certs) throws OcspException;

}
