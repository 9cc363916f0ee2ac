/*
 * Checked exception for the consent and UCPID verification flow, carrying a string error code
 * alongside the message. UCPID_ codes cover the UCPID server status and checks on the UCPID
 * request signature, SIGN_ codes cover the consent signature, and MIA_ codes cover internal
 * service failures. Two static getErrorCode overloads turn a UCPID status or a
 * DelfinoServiceException into one of these codes. Every constructor formats the message as [code]
 * text, so the code also shows up in getMessage.
 */
package com.bradezo.service.mydata;

import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.response.UCPIDStatusCode;
import com.bradezo.service.DelfinoServiceException;

/**
 * 내정보보기 처리 중 발생한 예외
 */
public class MyDataAuthException extends Exception {
  private static final long serialVersionUID = 1587343308944446813L;

  // -------------------------------------------------------------------------------------
  // UCPID errorCode 0xxx
  // -------------------------------------------------------------------------------------
  public static final String UCPID_BAD_REQUEST = "UCPID_001";
  /**
   * These are general request-level UCPID statuses. UCPID_UNDEFINED is also the fallback when no
   * known status flag is set.
   */
  public static final String UCPID_TOO_BUSY = "UCPID_002";
  public static final String UCPID_UNDEFINED = "UCPID_003";

  // -------------------------------------------------------------------------------------
  // UCPID errorCode 02xx
  // -------------------------------------------------------------------------------------
  public static final String UCPID_BAD_STRUCTURE = "UCPID_020";
  /**
   * Chosen from the badStructure, unsupportedVersion and unableToDecode status flags.
   */
  public static final String UCPID_UNSUPPORTED_VERSION = "UCPID_021";
  public static final String UCPID_UNABLE_TO_DECODE = "UCPID_022";

  // -------------------------------------------------------------------------------------
  // UCPID errorCode 03xx
  // -------------------------------------------------------------------------------------
  public static final String UCPID_BAD_SIGNATURE = "UCPID_030";
  /**
   * Signature-level UCPID statuses, chosen from the status flags by the status-code overload of
   * getErrorCode.
   */
  public static final String UCPID_NOT_AUTHORIZED = "UCPID_031";
  public static final String UCPID_UNSUPPORTED_SIGNATURE = "UCPID_032";
  public static final String UCPID_INVALID_SIGNATURE = "UCPID_033";

  // -------------------------------------------------------------------------------------
  // UCPID errorCode 04xx
  // -------------------------------------------------------------------------------------
  public static final String UCPID_SYSTEM_FAILURE = "UCPID_040";
  /**
   * Chosen from the systemFailure, invalidCertificate and the two suspension status flags.
   */
  public static final String UCPID_INVALID_CERTIFICATE = "UCPID_041";
  public static final String UCPID_SUSPENDED_UCPID_SERVICE = "UCPID_042";
  public static final String UCPID_SUSPENDED_BY_IPIN_AUTHORITY = "UCPID_043";

  // -------------------------------------------------------------------------------------
  // UCPID errorCode 05xx
  // -------------------------------------------------------------------------------------
  public static final String UCPID_NOT_ALLOWED_MODULE = "UCPID_050";

  // -------------------------------------------------------------------------------------
  // UCPID 공인인증서 오류번호 100~1xx
  // -------------------------------------------------------------------------------------
  public static final String UCPID_SIGNED_DATA_VERIFY_FAIL = "UCPID_100";
  /**
   * The UCPID_1xx codes mirror the SIGN_1xx codes number for number, so getErrorCode picks between
   * the two only by SignedDataType.
   */
  public static final String UCPID_SIGNED_DATA_DECODE_FAIL = "UCPID_101";
  public static final String UCPID_CERT_PATH_VALIDATION_FAILED = "UCPID_110";
  public static final String UCPID_CERT_HAS_EXPIRED = "UCPID_111";
  public static final String UCPID_CERT_NOT_YET_VALID = "UCPID_112";
  public static final String UCPID_CERT_REVOKED = "UCPID_113";
  public static final String UCPID_CERT_INVALID = "UCPID_115";
  public static final String UCPID_CERT_NOT_ALLOW = "UCPID_120";
  public static final String UCPID_INVALID_SIGNING_TIME = "UCPID_121";
  public static final String UCPID_INVALID_NONCE = "UCPID_122";

  // -------------------------------------------------------------------------------------
  // 동의서 서명 검증 오류코드 100~1xx, 130
  // -------------------------------------------------------------------------------------
  public static final String SIGN_NOT_FOUND_USER = "SIGN_001";
  public static final String SIGN_MISMATH_CI = "SIGN_002";
  public static final String SIGN_SIGNED_DATA_VERIFY_FAIL = "SIGN_100";
  public static final String SIGN_SIGNED_DATA_DECODE_FAIL = "SIGN_101";
  public static final String SIGN_CERT_PATH_VALIDATION_FAILED = "SIGN_110";
  public static final String SIGN_CERT_HAS_EXPIRED = "SIGN_111";
  public static final String SIGN_CERT_NOT_YET_VALID = "SIGN_112";
  public static final String SIGN_CERT_REVOKED = "SIGN_113";
  public static final String SIGN_CERT_INVALID = "SIGN_115";
  public static final String SIGN_CERT_NOT_ALLOW = "SIGN_120";
  public static final String SIGN_INVALID_SIGNING_TIME = "SIGN_121";
  public static final String SIGN_INVALID_NONCE = "SIGN_122";
  /**
   * Raised when the consent and the UCPID request carry different signer certificates.
   */
  public static final String SIGN_MISMATH_CERT = "SIGN_130";


  // -------------------------------------------------------------------------------------
  // 내정보보기 관련 서비스 내부 오류 MIA_0xx
  // -------------------------------------------------------------------------------------
  public static final String MIA_CONFIG_ERROR = "MIA_001";
  /**
   * MIA_002 wraps failures thrown by the UCPID client, and MIA_003 wraps malformed UCPID input
   * reported as IllegalArgumentException. MIA_001 covers setup failures.
   */
  public static final String MIA_UCPID_ERROR = "MIA_002";
  public static final String MIA_UCPID_BAD_STRUCTURE = "MIA_003";

  private String errorCode;
  /**
   * Stays 0 unless the exception was built from a DelfinoServiceException.
   */
  private int delfinoErrorCode;

  public MyDataAuthException(String errorCode, String message) {
    // For example, code SIGN_122 with text consentNonce empty gives the message [SIGN_122]
    // consentNonce empty.
    super(String.format("[%s] %s", errorCode, message));
    this.errorCode = errorCode;
  }

  public MyDataAuthException(String errorCode, String message, Throwable cause) {
    // Same message format as above, with the underlying failure kept as the cause.
    super(String.format("[%s] %s", errorCode, message), cause);
    this.errorCode = errorCode;
  }

  public MyDataAuthException(UCPIDStatusCode ucpidStatusCode, String ucpidStatusString) {
    // Maps the status flags to a UCPID_ code and uses the server's status string as the text.
    this(getErrorCode(ucpidStatusCode), ucpidStatusString);
  }

  public MyDataAuthException(MyDataAuthService.SignedDataType signedDataType, DelfinoServiceException e) {
    // Keeps the numeric Delfino code twice: in the message as text[code] and in delfinoErrorCode.
    // The string code is picked from that number and the data type.
    this(getErrorCode(signedDataType, e),
            String.format("%s[%d]", e.getMessage(), e.getErrorCode()), e);
    this.delfinoErrorCode = e.getErrorCode();
  }

  public MyDataAuthException(String errorCode, UCPIDException e) {
    // The caller chooses the code. The UCPID error's own message and numeric code become the text,
    // and the error is kept as the cause.
    this(errorCode, String.format("%s[%d]", e.getMessage(), e.getErrorCode()), e);
  }

  private static String getErrorCode(MyDataAuthService.SignedDataType signedDataType,
                                     DelfinoServiceException e) {
    // Case labels must be compile-time constants, so each CryptoException code here is a constant
    // int. Several codes share a branch, and every branch returns the UCPID_ or SIGN_ variant
    // depending on signedDataType. For example, EXPIRED_CERTIFICATE_ERROR with CONSENT yields
    // SIGN_111.
    switch (e.getErrorCode()) {
      case CryptoException.CERTIFICATE_PATH_VALIDATION_ERROR:
        return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_CERT_PATH_VALIDATION_FAILED : MyDataAuthException.SIGN_CERT_PATH_VALIDATION_FAILED;
      case CryptoException.EXPIRED_CERTIFICATE_ERROR:
        return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_CERT_HAS_EXPIRED : MyDataAuthException.SIGN_CERT_HAS_EXPIRED;
      case CryptoException.NOT_YET_VALID_CERTIFICATE_ERROR:
        return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_CERT_NOT_YET_VALID : MyDataAuthException.SIGN_CERT_NOT_YET_VALID;
      case CryptoException.WRONG_ARGUMENT_ERROR_DATA_NULL:
      case CryptoException.WRONG_ARGUMENT_ERROR_BASE64_DECODING:
      case CryptoException.WRONG_ARGUMENT_ERROR_NOT_SUPPORTED_ENCODING:
      case CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR:
        // Null data, Base64 or encoding problems and PKCS7 parsing errors all mean the signed data
        // could not be decoded, so they share *_101.
        return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_SIGNED_DATA_DECODE_FAIL : MyDataAuthException.SIGN_SIGNED_DATA_DECODE_FAIL;
      case CryptoException.PATH_VALIDATION_ERROR:
      case CryptoException.PATH_VALIDATION_CERT_PARSING_ERROR:
      case CryptoException.PATH_VALIDATION_IS_SELF_SIGNED_CERT_ERROR:
      case CryptoException.PATH_VALIDATION_SELF_SIGNED_CERT_CHECK_ERROR:
      case CryptoException.PATH_VALIDATION_CERT_PATH_BUILD_ERROR:
        // The general certificate path error and all the listed path-validation sub-errors
        // collapse to the same *_110 code.
        return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_CERT_PATH_VALIDATION_FAILED : MyDataAuthException.SIGN_CERT_PATH_VALIDATION_FAILED;
      case CryptoException.POLICY_CHECK_NO_OIDS_ERROR:
      case CryptoException.OID_CHECK_FAIL:
      case CryptoException.OID_CHECK_ERROR:
        // Policy and OID check failures map to the not-allowed code *_120.
        return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_CERT_NOT_ALLOW : MyDataAuthException.SIGN_CERT_NOT_ALLOW;
    }
    // Any code not listed above reports a general verification failure, UCPID_100 or SIGN_100.
    return (signedDataType == MyDataAuthService.SignedDataType.UCPID) ? MyDataAuthException.UCPID_SIGNED_DATA_VERIFY_FAIL : MyDataAuthException.SIGN_SIGNED_DATA_VERIFY_FAIL;
  }

  /**
   * Checks the flags in a fixed order and returns the first match, so when several flags are set
   * the earlier check wins; badRequest and systemFailure together give UCPID_001. The order does
   * not follow the numbering, since notAuthorized is tested before unableToDecode. With no known
   * flag the result is UCPID_UNDEFINED.
   */
  private static String getErrorCode(UCPIDStatusCode ucpidStatusCode) {
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.badRequest)) {
      return MyDataAuthException.UCPID_BAD_REQUEST;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.tooBusy)) {
      return MyDataAuthException.UCPID_TOO_BUSY;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.undefined)) {
      return MyDataAuthException.UCPID_UNDEFINED;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.badStructure)) {
      return MyDataAuthException.UCPID_BAD_STRUCTURE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.unsupportedVersion)) {
      return MyDataAuthException.UCPID_UNSUPPORTED_VERSION;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.notAuthorized)) {
      return MyDataAuthException.UCPID_NOT_AUTHORIZED;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.unableToDecode)) {
      return MyDataAuthException.UCPID_UNABLE_TO_DECODE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.badSignature)) {
      return MyDataAuthException.UCPID_BAD_SIGNATURE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.unsupportedSignature)) {
      return MyDataAuthException.UCPID_UNSUPPORTED_SIGNATURE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.invalidSignature)) {
      return MyDataAuthException.UCPID_INVALID_SIGNATURE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.systemFailure)) {
      return MyDataAuthException.UCPID_SYSTEM_FAILURE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.invalidCertificate)) {
      return MyDataAuthException.UCPID_INVALID_CERTIFICATE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.suspendedUCPIDService)) {
      return MyDataAuthException.UCPID_SUSPENDED_UCPID_SERVICE;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.suspendedByIPINAuthority)) {
      return MyDataAuthException.UCPID_SUSPENDED_BY_IPIN_AUTHORITY;
    }
    if (ucpidStatusCode.hasStatusCode(UCPIDStatusCode.notAllowedModule)) {
      return MyDataAuthException.UCPID_NOT_ALLOWED_MODULE;
    }
    return MyDataAuthException.UCPID_UNDEFINED;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public int getDelfinoErrorCode() {
    return delfinoErrorCode;
  }
}
