/*
 * Checked exception for CRL retrieval failures that carries a numeric error code beside the
 * message and cause, so callers can tell failure kinds apart through getErrorCode.
 */
package com.bradezo.crypto.crl;

public class CrlFetchException extends Exception {
  private static final long serialVersionUID = -1158024845218835614L;
  
  /**
   * Codes run consecutively from -20001 to -20014; every constructor without an explicit code uses
   * CRL_FETCH_GENERAL_ERROR.
   */
  public static final int CRL_FETCH_GENERAL_ERROR = -20001;
  public static final int CREATE_TO_BE_STORED_CRL_PATH_FAIL = -20002;
  public static final int CRL_STORE_FAIL = -20003;
  public static final int STORED_CRL_LOAD_FAIL = -20004;
  public static final int CRL_FILE_NOT_FOUND = -20005;
  public static final int GET_ENCDOED_CRL_FAIL = -20006;
  public static final int CRL_DP_URL_PROTOCOL_NOT_SUPPORTED = -20007;
  public static final int CRL_DOWNLOAD_FAIL = -20008;
  public static final int CRL_GENERATION_FAIL = -20009;
  public static final int CRL_DP_LDAP_URL_PARSING_FAIL = -20010;
  public static final int CRL_DP_URL_PARSING_FAIL = -20011;
  public static final int CRL_UNKNOWN_HOST_ERROR = -20012;
  public static final int CRL_PROXY_URL_EMPTY = -20013;
  public static final int CRL_PROXY_URL_UNKNOWN = -20014;
  
  /**
   * Set once by each constructor and never changed afterwards.
   */
  private int errorCode;
  
  public CrlFetchException(){
    super();
    this.errorCode = CRL_FETCH_GENERAL_ERROR;
  }
  
  /**
   * The code is stored as given, without checking it against the constants above.
   */
  public CrlFetchException(int errorCode, String message){
    super(message);
    this.errorCode = errorCode;
  }
  
  public CrlFetchException(String message){
    super(message);
    this.errorCode = CRL_FETCH_GENERAL_ERROR;
  }
  
  public CrlFetchException(int errorCode, String message, Throwable cause){
    super(message, cause);
    this.errorCode = errorCode;
  }
  
  public CrlFetchException(String message, Throwable cause){
    super(message, cause);
    this.errorCode = CRL_FETCH_GENERAL_ERROR;
  }
  
  public CrlFetchException(Throwable cause){
    super(cause);
    this.errorCode = CRL_FETCH_GENERAL_ERROR;
  }
  
  public int getErrorCode(){
    return this.errorCode;
  }
}
