package com.bradezo.crypto.crl.fetch;

import com.bradezo.crypto.crl.CrlFetchException;

import java.security.cert.X509CRL;

/**
 * Represents the CRL downloading and CRL loading interface
 */
public interface CrlFetch {
    
    /**
     * Returns X509CRL object by distribution url
     * @param distributionUrl accessed distribution point url
     * @return x509CRL loaded crl object
     * @exception if communication error is occurred during a process, CrlFetchException will be thrown 
     */
    public X509CRL getCRL(String distributionUrl) throws CrlFetchException;
    
    /**
     * Returns X509CRL object by distribution url and proxy url
     * @param distributionUrl accessed distribution point url 
     * @param proxyUrl accessed proxy url 
     * @return x509CRL loaded crl object
     * @exception if communication error is occurred during a process, CrlFetchException will be thrown 
     */
    public X509CRL getCRL(String distributionUrl, String proxyUrl) throws CrlFetchException;
    
}
