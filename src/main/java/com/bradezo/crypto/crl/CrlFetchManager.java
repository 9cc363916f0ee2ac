/*
 * Picks a CRL fetch strategy once from configuration at construction and then routes every getCRL
 * call to it. With crl.use.cache off it fetches directly; with it on, a crl.cache.type of "memory"
 * selects an in-memory cache and any other value a file-backed store built from the same
 * configuration. Construction may also write one request log entry when proxy logging is enabled.
 */
package com.bradezo.crypto.crl;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.crl.fetch.CrlCacheFetch;
import com.bradezo.crypto.crl.fetch.CrlDirectFetch;
import com.bradezo.crypto.crl.fetch.CrlFetch;
import com.bradezo.crypto.crl.fetch.CrlStoredFileFetch;
import com.bradezo.util.Log;

import java.security.cert.X509CRL;

public class CrlFetchManager {
  private boolean useCache = false;
  private CrlFetch crlFetch;
  private BradezoConfig bradezoConfig;

  public static final String LOGGING_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
  public static final String LOGGING_REQUEST_FORMAT = "[%s][%s] REQ[%s][%s] %s";
  public static final String LOGGING_REQUEST_SIMPLE_FORMAT = "[%s][%s] REQ %s";
  public static final String LOGGING_RESPONSE_FORMAT = "[%s][%s] RES[%s][%-7s] %s";
  public static final String CRL_LOGGING_FILE_PREFIX = "crl";
  
  public CrlFetchManager() {
    this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
    init();
  }
  
  public CrlFetchManager(BradezoConfig bradezoConfig) {
    this.bradezoConfig = bradezoConfig;
    init();
  }
  
  private void init(){
    // 1. Crl use cache or not?
    this.useCache = Boolean.parseBoolean(bradezoConfig.getProperty("crl.use.cache"));
    if (this.useCache) {
      // 2. Crl cache type ("memory" : Memory, otherwise (unset, empty or "file") : File)
      String cacheTypeFromConfig = (String) bradezoConfig.get("crl.cache.type");
      // equalsIgnoreCase(null) is false, so an unset cache type falls into the file-backed branch.
      if (!"memory".equalsIgnoreCase(cacheTypeFromConfig)) {
        crlFetch = CrlStoredFileFetch.getInstance(bradezoConfig);
      } else {
        crlFetch = CrlCacheFetch.getInstance();
      }
    } else {
      crlFetch = CrlDirectFetch.getInstance();
    }
    
    // init crl logging(over proxy)
    boolean useLogging = Boolean.parseBoolean(bradezoConfig.getProperty("crl.logging", "false"));
    // The entry is written once here at construction, only when both crl.logging and crl.use.proxy
    // are true; the directory defaults to "./" and the instance name to empty.
    if (useLogging) {
      boolean useProxy = Boolean.parseBoolean(bradezoConfig.getProperty("crl.use.proxy", "false"));
      if (useProxy) {
        String loggingDir = bradezoConfig.getProperty("crl.logging.dir", "./");
        String instanceName = bradezoConfig.getProperty("logging.instance.name", "");
        final String message = "request crl(over proxy)";
        Log.writeLog(loggingDir, CRL_LOGGING_FILE_PREFIX, Log.getRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_REQUEST_SIMPLE_FORMAT, instanceName, message));
      }
    }
  }
  
  /**
   * The single-argument form passes no proxy URL to the chosen strategy.
   */
  public X509CRL getCRL(String crlDP) throws CrlFetchException {
    // FIXME 로깅적용
    return crlFetch.getCRL(crlDP);
  }
  
  /**
   * over proxy 
   */
  public X509CRL getCRL(String crlDP, String proxyUrl) throws CrlFetchException {
    // FIXME 로깅적용
    return crlFetch.getCRL(crlDP, proxyUrl);
  }
}
