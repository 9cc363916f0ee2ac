package com.bradezo.crypto.crl.fetch;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.fetcher.CrlFetcher;
import com.bradezo.crypto.crl.fetcher.CrlFetcherFactory;
import com.bradezo.util.Hex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 지정된 경로에 CRL 파일을 로컬에 저장하면 다운로드 및 로딩  클래스
 */
public class CrlStoredFileFetch implements CrlFetch {
    
    /**
     * Read once when the class loads. It is used only when the config has no crl.store.root.
     */
    private static String DEFAULT_STORE_CRL_ROOT_PATH = System.getProperty("user.home"); // DEFAULT PATH !!!
    
    private BradezoConfig bradezoConfig;
    
    /**
     * One instance per config path, shared across threads. Instances are never removed.
     */
    private static Map<String, CrlStoredFileFetch> INSTANCE_MANAGER_MAP = new ConcurrentHashMap<String, CrlStoredFileFetch>();
    
    private boolean propertyReload; //true : property file real time apply, false : single reload apply. 
    
    public static CrlStoredFileFetch getInstance(BradezoConfig bradezoConfig) {
        
        CrlStoredFileFetch crlStoredFileFetch = null;
        // An instance already exists for this path. Its config is swapped for the caller's only if
        // auto.reload was true when the instance was created; otherwise the first config object
        // stays in use.
        if(INSTANCE_MANAGER_MAP.containsKey(bradezoConfig.getPath())) { 
            crlStoredFileFetch = INSTANCE_MANAGER_MAP.get(bradezoConfig.getPath());
            if(crlStoredFileFetch.getBradezoConfig() != bradezoConfig) { // BradezoConfig instance size management, single reload - property file real time apply is setting off
                if(crlStoredFileFetch.isPropertyReload()) // BradezoConfig instance is reloaded
                    crlStoredFileFetch.setBradezoConfig(bradezoConfig); // Update BradezoConfig instance by descendant variable
            }
        } else {
            crlStoredFileFetch = new CrlStoredFileFetch();
            crlStoredFileFetch.setBradezoConfig(bradezoConfig);
            // Boolean.valueOf yields true only for "true" in any case. A missing or other value
            // leaves reload off. This is read only once, at creation.
            crlStoredFileFetch.setPropertyReload(Boolean.valueOf(bradezoConfig.getProperty("auto.reload", "false"))); // AutoReload setting to BradezoConfig obj
            INSTANCE_MANAGER_MAP.put(bradezoConfig.getPath(), crlStoredFileFetch); // Instance Manager Map 에 저장
        }
        
        return crlStoredFileFetch;
    }

    public BradezoConfig getBradezoConfig() {
        return bradezoConfig;
    }

    public void setBradezoConfig(BradezoConfig bradezoConfig) {
        this.bradezoConfig = bradezoConfig;
    }
    
    public boolean isPropertyReload() {
        return propertyReload;
    }

    public void setPropertyReload(boolean propertyReload) {
        this.propertyReload = propertyReload;
    }
    
    /**
     * Returns the CRL store root pathm, default path is a home directory of user 
     */
    private String getCrlStoreRootPath() {
        // Read on every call, so a config swapped in by getInstance changes the store root for
        // later lookups.
        String path = this.bradezoConfig.getProperty("crl.store.root", DEFAULT_STORE_CRL_ROOT_PATH);
        return path;
    }
    
    private CrlStoredFileFetch() {
    }
    
    /**
     * Returns X509CRL object from a local file system by a directory of calculated SHA1 url specified distribution url
     * @param distributionUrl accessed distribution point url 
     * @return x509CRL loaded crl object
     * @exception if communication error is occurred or file i/o exception is occurred during a process, CrlFetchException will be thrown 
     */
    public X509CRL getCRL(String distributionUrl) throws CrlFetchException {
        
        X509CRL result = null;
        String storeDirPath = null;
        
        boolean fetched = false;
        
        /* if stored crl key file directory exists */
        try {
            // Layout is root/<hex SHA-1 of distributionUrl>/cert.crl. storeCRL derives the same
            // directory from the same string.
            storeDirPath = this.getCrlStoreRootPath() + File.separator + this.generateSubPath(
                    distributionUrl);
        } catch (NoSuchAlgorithmException e1) {
            throw new CrlFetchException(CrlFetchException.CREATE_TO_BE_STORED_CRL_PATH_FAIL, 
                    "error has occured while creating to be stored crl file path from crl dp", e1);
        }
        File storeDir = new File(storeDirPath);
        
        // Four conditions lead to a fetch that overwrites the stored file: no directory, no file,
        // an unreadable file, or an expired CRL.
        if(!storeDir.exists()) { // 1) uploaded crl has never existed
            X509CRL x509CRL = this.fetchCRL(distributionUrl);
            this.storeCRL(distributionUrl, x509CRL);
            result = x509CRL;
            fetched = true;
        } else { // 2) uploaded crl directory has existed already
            File storeFile = new File(storeDir, "cert.crl");
            // The directory exists but holds no cert.crl, so it is treated like a first fetch.
            if(!storeFile.exists()) { // case you store empty directory
                X509CRL x509CRL = this.fetchCRL(distributionUrl);
                this.storeCRL(distributionUrl, x509CRL);
                result = x509CRL;
                fetched = true;
            } else {
                CertificateFactory cf = null;
                X509CRL loadedCrl = null;
                try {
                    // Failure to get the X.509 factory is fatal. A parse failure below instead
                    // triggers a refetch.
                    cf = CertificateFactory.getInstance("X.509");
                } catch (CertificateException e) {
                    throw new CrlFetchException(CrlFetchException.STORED_CRL_LOAD_FAIL, 
                            "error has occured while loading the crl", e);
                }
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(storeFile))) {
                    loadedCrl = (X509CRL) cf.generateCRL(in);
                } catch(Exception e) { // when loaded crl is unreadable
                    X509CRL x509CRL = this.fetchCRL(distributionUrl);
                    this.storeCRL(distributionUrl, x509CRL);
                    result = x509CRL;
                    return result;
                }
                // 2.1) refetch when the stored crl is past its next update
                if(!fetched) {
                    Date      currentTime       =  new Date();
                    Date      nextUDateTime     =  loadedCrl.getNextUpdate();
                    // Same staleness rule as the in-memory cache: at nextUpdate or later the CRL
                    // is refetched.
                    if(currentTime.getTime() >= nextUDateTime.getTime()) { // CURRENT TIME >= NEXT UPDATE
                        X509CRL x509CRL = this.fetchCRL(distributionUrl);
                        this.storeCRL(distributionUrl, x509CRL);
                        result = x509CRL;
                    }
                    else 
                        result = loadedCrl; // CRL File is loaded.
                }
            }
        }
        return result;
    }
    
    /**
     * Returns X509CRL object from a local file system by a directory of calculated SHA1 url specified distribution url and proxy url
     * @param distributionUrl accessed distribution point url
     * @param proxyUrl accessed proxy url
     * @return x509CRL loaded crl object
     * @exception if communication error is occurred or file i/o exception is occurred during a process, CrlFetchException will be thrown 
     */
    public X509CRL getCRL(String distributionUrl, String proxyUrl) throws CrlFetchException {
        
        X509CRL result = null;
        String storeDirPath = null;
        
        boolean fetched = false;
        
        /* if stored crl key file directory exists */
        try {
            // The path is hashed from distributionUrl + proxyUrl, so a proxied CRL lives in a
            // different directory than the same URL fetched directly.
            storeDirPath = this.getCrlStoreRootPath() + File.separator + this.generateSubPath(
                    distributionUrl + proxyUrl);
        } catch (NoSuchAlgorithmException e1) {
            throw new CrlFetchException(CrlFetchException.CREATE_TO_BE_STORED_CRL_PATH_FAIL, 
                    "error has occured while creating to be stored crl file path from crl dp", e1);
        }
        File storeDir = new File(storeDirPath);
        
        if(!storeDir.exists()) { // 1) uploaded crl has never existed
            X509CRL x509CRL = this.fetchCRL(distributionUrl, proxyUrl);
            // storeCRL must receive the same concatenated string used for the lookup path.
            // Otherwise the file is written where later reads never look.
            this.storeCRL(distributionUrl + proxyUrl, x509CRL);
            result = x509CRL;
            fetched = true;
        } else { // 2) uploaded crl directory has existed already
            File storeFile = new File(storeDir, "cert.crl");
            if(!storeFile.exists()) { // case you store empty directory
                X509CRL x509CRL = this.fetchCRL(distributionUrl, proxyUrl);
                this.storeCRL(distributionUrl + proxyUrl, x509CRL);
                result = x509CRL;
                fetched = true;
            } else {
                CertificateFactory cf = null;
                X509CRL loadedCrl = null;
                try {
                    cf = CertificateFactory.getInstance("X.509");
                } catch (CertificateException e) {
                    throw new CrlFetchException(CrlFetchException.STORED_CRL_LOAD_FAIL, 
                            "error has occured while loading the crl", e);
                }
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(storeFile))) {
                    loadedCrl = (X509CRL) cf.generateCRL(in);
                } catch(Exception e) { // when loaded crl is unreadable
                    X509CRL x509CRL = this.fetchCRL(distributionUrl, proxyUrl);
                    this.storeCRL(distributionUrl + proxyUrl, x509CRL);
                    result = x509CRL;
                    return result;
                }
                // 2.1) refetch when the stored crl is past its next update
                if(!fetched) {
                    Date      currentTime       =  new Date();
                    Date      nextUDateTime     =  loadedCrl.getNextUpdate();
                    if(currentTime.getTime() >= nextUDateTime.getTime()) { // CURRENT TIME >= NEXT UPDATE
                        X509CRL x509CRL = this.fetchCRL(distributionUrl, proxyUrl);
                        this.storeCRL(distributionUrl + proxyUrl, x509CRL);
                        result = x509CRL;
                    }
                    else 
                        result = loadedCrl; // CRL File is loaded.
                }
            }
        }
        return result;
    }
    
    /**
     * Stored X509CRL object by a specified directory
     * @param distributionUrl accessed distribution point url
     * @param x509CRL object needed to store at file system
     * @exception if communication error is occurred or file i/o exception is occurred during a process, CrlFetchException will be thrown 
     */
    private void storeCRL(String distributionUrl, X509CRL x509CRL) throws CrlFetchException {
        
        String storeDirPath = null;
        try {
            // This hashes whatever string the caller passes, so callers keep the lookup string and
            // the store string identical.
            storeDirPath = this.getCrlStoreRootPath() + File.separator + this.generateSubPath(
                    distributionUrl); // DISTRIBUTION URL SHA1
        } catch (NoSuchAlgorithmException e1) {
            throw new CrlFetchException(CrlFetchException.CREATE_TO_BE_STORED_CRL_PATH_FAIL, 
                    "error has occured while creating to be stored crl file path from crl dp", e1);
        }
        File storeDir = new File(storeDirPath);
        // If the directories cannot be created, opening the stream below fails and surfaces as
        // CRL_FILE_NOT_FOUND.
        if(!storeDir.exists())
            storeDir.mkdirs();
        File storeFile = new File(storeDir, "cert.crl");
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any existing cert.crl. The new DER bytes fully replace
            // the previous CRL.
            fos = new FileOutputStream(storeFile);
            fos.write(x509CRL.getEncoded());
            fos.flush();
        } catch (FileNotFoundException e) {
            throw new CrlFetchException(CrlFetchException.CRL_FILE_NOT_FOUND, 
                    "requested crl file is not found", e);
        } catch (IOException e) {
            throw new CrlFetchException(
                    CrlFetchException.CRL_STORE_FAIL, 
                    "error has occured while storing the crl as file type",
                    e);
        } catch (CRLException e) {
            throw new CrlFetchException(
                    CrlFetchException.GET_ENCDOED_CRL_FAIL, 
                    "error has occured while getting DER-encooded form from crl",
                    e);
        } finally {
            // Close errors are swallowed so they cannot replace an exception already thrown from
            // the write.
            if(fos != null)
                try {fos.close();} catch (Exception ignore) {}
        }
    }
    
    private String generateSubPath(String distributionUrl) throws NoSuchAlgorithmException {
        MessageDigest	md = MessageDigest.getInstance("SHA1");
        // This must stay the same hashing as in getCRL, or stored files are no longer found and
        // every call refetches.
        md.update(distributionUrl.getBytes()); // DISTRIBUTION URL
        return Hex.encode(md.digest()); // DISTRIBUTION URL SHA1
    }
    
    private X509CRL fetchCRL(String distributionUrl) throws CrlFetchException {
        CrlFetcher crlFetcher = CrlFetcherFactory.getCRLFetcherInstance(distributionUrl);
        X509CRL x509CRL = crlFetcher.fetchCRL(distributionUrl);
        return x509CRL;
    }
    
    private X509CRL fetchCRL(String distributionUrl, String proxyUrl) throws CrlFetchException {
        CrlFetcher crlFetcher = CrlFetcherFactory.getCRLFetcherInstance(distributionUrl, proxyUrl);
        X509CRL x509CRL = crlFetcher.fetchCRL(distributionUrl);
        return x509CRL;
    }
    
}
