package com.bradezo.crypto.crl.fetcher;

import com.bradezo.crypto.crl.CrlFetchException;

import java.security.cert.X509CRL;

/**
 * Fetches the CRL named by one distribution point URL and reports every failure as
 * CrlFetchException.
 */
public interface CrlFetcher {
	/**
	 * crl distribution point의 url을 이용해서 crl을 받아 온다.
	 * @param distributionPoint
	 */
	public X509CRL fetchCRL(String distributionPoint) throws CrlFetchException ;
}
