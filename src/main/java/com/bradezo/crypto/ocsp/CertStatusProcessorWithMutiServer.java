/*
 * Extends CertStatusProcessor, but both getCertStatus overloads return null for every input
 * without building a request or contacting any server.
 */
package com.bradezo.crypto.ocsp;

import com.bradezo.crypto.ocsp.response.OcspResponseResult;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;

import java.net.UnknownServiceException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 멀티 OCSP 서버를 사용하도록하는 기능을 제공한다.
 *
 */
public class CertStatusProcessorWithMutiServer extends CertStatusProcessor {
	
	/**
	 * Protected, so only subclasses or classes in this package can create it; the config is only
	 * stored by the parent.
	 */
	protected CertStatusProcessorWithMutiServer(OcspConfig _ocspConfig) {
		super(_ocspConfig);
		
	}
	
	@Override
	public OcspResponseResult getCertStatus(X509Certificate targetCert)	throws OcspException, UnknownServiceException, OcspTransportException {
		
		return null;
	}

	@Override
	public List<OcspResponseResult> getCertStatus(X509Certificate[] targetCerts) throws OcspException, UnknownServiceException, OcspTransportException {
		
		return null;
	}

}
