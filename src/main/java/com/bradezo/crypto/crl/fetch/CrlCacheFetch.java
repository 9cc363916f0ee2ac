/*
 * Keeps downloaded CRLs in one shared in-memory map and returns them until their nextUpdate time
 * is reached. Each getCRL looks up the map. On a miss or a stale entry, it downloads through a
 * fetcher from CrlFetcherFactory and writes the result back under the same key. The proxy form
 * keys entries by a hex SHA-1 digest of the distribution URL followed by the proxy URL, so it
 * never shares entries with the single-URL form.
 */
package com.bradezo.crypto.crl.fetch;

import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.fetcher.CrlFetcher;
import com.bradezo.crypto.crl.fetcher.CrlFetcherFactory;
import com.bradezo.crypto.crl.util.LRUCache;
import com.bradezo.util.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * 메모리에 CRL 파일로 캐시한 후 사용하는 CRL 다운로드 및 로딩 클래스
 */
public class CrlCacheFetch implements CrlFetch {
    
    private static final CrlCacheFetch _crlCache = new CrlCacheFetch();
    
    private static final int DEFAULT_CACHE_SIZE = 500;

    /**
     * Capacity given to the cache when init builds the map; it is read only at that point.
     */
    private static int _cacheSize = CrlCacheFetch.DEFAULT_CACHE_SIZE; // default size
    
    private static boolean initialized = false;
    
    /**
     * Stays null until init runs; since the constructor is private, getCRL is reachable only after
     * getInstance has built the map.
     */
    private static Map<String, X509CRL> linkedHashMap = null;
    
    /**
     * Returns the caching CRL object 
     */
    public static CrlCacheFetch getInstance() {
        
        if(!CrlCacheFetch.initialized) {
            CrlCacheFetch.init();
        }
        return CrlCacheFetch._crlCache;
    }
    
    private static void init() {
        // The synchronized wrapper makes each single get or put atomic, but the lookup and the
        // later put in getCRL are separate calls.
        CrlCacheFetch.linkedHashMap = Collections.synchronizedMap(new LRUCache<String,X509CRL>(CrlCacheFetch._cacheSize));
        CrlCacheFetch.initialized = true;
    }
    
    private CrlCacheFetch(){
    }
    
    public X509CRL getCRL(String distributionUrl) throws CrlFetchException {
        
        X509CRL result = null;
        
        X509CRL cachedX509CRL = CrlCacheFetch.linkedHashMap.get(distributionUrl);
        if(cachedX509CRL == null) {
            
            X509CRL x509CRL = this.fetchCRL(distributionUrl);
            this.cacheCRL(distributionUrl, x509CRL);
            result = x509CRL;
            
        } else {
            
            Date currentTime = new Date();
            Date nextUDateTime = cachedX509CRL.getNextUpdate();
            // Equality counts as stale: with nextUpdate at 1000 ms and now at 1000 ms, 1000 >=
            // 1000, so the CRL is downloaded again and replaces the entry.
            if(currentTime.getTime() >= nextUDateTime.getTime()) { // CURRENT TIME >= NEXT UPDATE
                X509CRL x509CRL = this.fetchCRL(distributionUrl);
                this.cacheCRL(distributionUrl, x509CRL);
                result = x509CRL;
            }
            else { // CURRENT TIME < NEXT UPDATE
                result = cachedX509CRL;
            }
        }
        
        return result;
    }
    
    public X509CRL getCRL(String distributionUrl, String proxyUrl) throws CrlFetchException {
        
        X509CRL result = null;
        
        String cacheKey = null;
        try {
            cacheKey = this.generateCacheKey(distributionUrl, proxyUrl);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        X509CRL cachedX509CRL = CrlCacheFetch.linkedHashMap.get(cacheKey);
        if(cachedX509CRL == null) {
            
            X509CRL x509CRL = this.fetchCRL(distributionUrl, proxyUrl);
            this.cacheCRL(cacheKey, x509CRL);
            result = x509CRL;
            
        } else {
            
            Date currentTime = new Date();
            Date nextUDateTime = cachedX509CRL.getNextUpdate();
            if(currentTime.getTime() >= nextUDateTime.getTime()) { // CURRENT TIME >= NEXT UPDATE
                X509CRL x509CRL = this.fetchCRL(distributionUrl, proxyUrl);
                this.cacheCRL(cacheKey, x509CRL);
                result = x509CRL;
            }
            else { // CURRENT TIME < NEXT UPDATE
                result = cachedX509CRL;
            }
        }
        
        return result;
    }
    
    /**
     * The key may be a raw distribution URL or a digest from generateCacheKey; put overwrites any
     * earlier entry under it.
     */
    private void cacheCRL(String distributionUrl, X509CRL x509CRL) {
        CrlCacheFetch.linkedHashMap.put(distributionUrl, x509CRL); // UPDATE
    }
    
    private X509CRL fetchCRL(String distributionUrl) throws CrlFetchException {
        CrlFetcher crlFetcher = CrlFetcherFactory.getCRLFetcherInstance(distributionUrl);
        X509CRL x509CRL = crlFetcher.fetchCRL(distributionUrl);
        return x509CRL;
    }
    
    private X509CRL fetchCRL(String distributionUrl, String proxyUrl) throws CrlFetchException {
        // The proxy only affects which fetcher is built; the download still targets the
        // distribution URL alone.
        CrlFetcher crlFetcher = CrlFetcherFactory.getCRLFetcherInstance(distributionUrl, proxyUrl);
        X509CRL x509CRL = crlFetcher.fetchCRL(distributionUrl);
        return x509CRL;
    }
    
    private String generateCacheKey(String distributionUrl, String proxyUrl) throws NoSuchAlgorithmException {
        MessageDigest	md = MessageDigest.getInstance("SHA1");
        // The two strings are joined with no separator before hashing, and getBytes uses the
        // platform default charset.
        String input = distributionUrl + proxyUrl;
        md.update(input.getBytes());
        return Hex.encode(md.digest());
    }
    
}
