/*
 * Downloads a fresh CRL on every call with no caching. Each getCRL takes a fetcher from
 * CrlFetcherFactory, chosen by the distribution URL and the proxy when one is given, and returns
 * that fetcher's result directly. One shared instance is created at class load.
 */
package com.bradezo.crypto.crl.fetch;

import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.fetcher.CrlFetcher;
import com.bradezo.crypto.crl.fetcher.CrlFetcherFactory;

import java.security.cert.X509CRL;

/**
 * Direct 통신을 통해 CRL 파일을 다운로드 및 로딩  클래스
 */
public class CrlDirectFetch implements CrlFetch {
    
    private static CrlDirectFetch _crlDirectFetch = new CrlDirectFetch();
    
    private CrlDirectFetch(){
    }
    
    public static CrlDirectFetch getInstance() {
        return CrlDirectFetch._crlDirectFetch;
    }
    
    public X509CRL getCRL(String distributionUrl) throws CrlFetchException {
        CrlFetcher crlFetcher = CrlFetcherFactory.getCRLFetcherInstance(distributionUrl);
        X509CRL x509CRL = crlFetcher.fetchCRL(distributionUrl);
        return x509CRL;
    }
    
    public X509CRL getCRL(String distributionUrl, String proxyUrl) throws CrlFetchException {
        // The proxy only selects the fetcher; fetchCRL still receives the distribution URL alone.
        CrlFetcher crlFetcher = CrlFetcherFactory.getCRLFetcherInstance(distributionUrl, proxyUrl);
        X509CRL x509CRL = crlFetcher.fetchCRL(distributionUrl);
        return x509CRL;
    }
    
}
