/*
 * Defines a checked exception for OCSP processing that carries an integer error code besides the
 * message. The negative constants are the codes callers pass in. Each constructor without a code
 * argument falls back to OCSP_GENERAL_ERROR. getErrorCode returns whatever was stored, so a catch
 * site can branch on the code instead of parsing the message.
 */
package com.bradezo.crypto.ocsp;

public class OcspException extends Exception{
	
	private static final long serialVersionUID = 8799098009174019203L;

	/**
	 * Default code used by every constructor that takes no errorCode argument.
	 */
	public static final int OCSP_GENERAL_ERROR = -10001;
	public static final int GET_CERT_FROM_OCSP_REQUEST_FAIL = -10002;
	public static final int RESPONDER_CERT_PARSING_FAIL = -10003;
	public static final int GET_ISSUER_CERT_FAIL = -10004;
	public static final int OCSP_INITIALIZED_FAIL = -10005;
	
	public static final int GENERATE_UNSIGNED_OCSP_REQUEST_FAIL = -10151;
	public static final int GENERATE_CERT_ID_FAIL = -10152;
	public static final int GENERATE_SIGNED_OCSP_REQUEST_FAIL = -10153;
	public static final int GENERATE_OCSP_SINGLE_REQUEST_INFO_FAIL = -10154;
	public static final int GENERATE_OCSP_REQ_MESSAGE_FAIL = -10155;
	
	public static final int TARGET_CERT_PARSING_FAIL = -10101;
	public static final int AUTHORITY_KEY_ID_EXT_ENCODING_ERROR = -10102;
	public static final int AUTHORITY_KEY_ID_EXT_VALUE_PARSING_ERROR = -10103;
	public static final int CANDIDATE_FOR_ISSUER_CERT_PARSING_ERROR = -10104;
	public static final int ISSUER_CERT_NOT_FOUND = -10105;

	public static final int ACCEPTABLE_RESPONSE_TYPE_EXT_ENCODING_ERROR = -10111;
	public static final int OCSP_NONCE_EXT_ENCODING_ERROR = -10112;
	
	
	public static final int GET_CERT_ID_FAIL = -10251;
	public static final int GET_ARCHIVE_CUT_OFF_FAIL = -10252;
	public static final int OCSP_RESPONSE_HANDLER_IS_NOT_INITIALIZED = -10253;
	public static final int BASIC_OCSP_RESPONSE_DECODING_ERROR = -10254;
	public static final int OCSP_RESPONSE_STSTUS_IS_NOT_SUCCESSFUL = -10256;
	public static final int OCSP_CRL_ID_EXT_PARSING_ERROR = -10257;
	public static final int OCSP_RESPONSE_VERSION_IS_NOT_SUPPORTED = -10258;

	public static final int NO_CHECK_PARSING_ERROR = -10201;
	public static final int OCSP_RESPONDER_CERT_IS_NOT_VALID = -10202;
	public static final int GET_OCSP_RESPONDER_CERT_CRL_DP_FAIL = -10203;
	public static final int GET_RESPONDER_CERT_CRL_FAIL = -10204;
	
	public static final int THIS_UPDATE_TIME_IS_NOT_UNRELIABLE = -10211;
	public static final int THIS_UPDATE_TIME_IS_NOT_SUFFICIENTLY_RECENT = -10212;
	public static final int NEXT_UPDATE_TIME_IS_NOT_UNRELIABLE = -10213;
	
	public static final int GET_CERT_FROM_BASIC_OCSP_RESPONSE_FAIL = -10221;
	public static final int CERT_FROM_BASIC_OCSP_RESPONSE_IS_EMPTY = -10222;
	public static final int RESPONDER_IS_NOT_UNAUTHORIZED = -10223;
	public static final int RESPONDER_CERT_REVOKED = -10224;
	public static final int VERIFY_BASIC_OCSP_RESPONSE_ERROR = -10225;
	public static final int OCSP_RESPONSE_SIGNATURE_VALDIATION_FAIL = -10226;
	
	public static final int GET_NONCE_FROM_RESPONSE_FAIL = -10231;
	public static final int OCSP_NONCE_IS_DIFFERENT = -10232;
	
	
	
	// Exception handling
	public OcspException() {
		super();
		errorCode = OCSP_GENERAL_ERROR;
	}
	
	/**
	 * Passes no message to the superclass, so getMessage() returns null here; when OcspManager
	 * logs message plus code, the text reads like "null<-10002>".
	 */
	public OcspException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public OcspException(String message) {
		super(message);
		errorCode = OCSP_GENERAL_ERROR;
	}

	public OcspException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	

	public OcspException(String message, Throwable cause) {
		super(message, cause);
		errorCode = OCSP_GENERAL_ERROR;
	}
	
	public OcspException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * The cause is turned into message text through toString() and is not handed to the superclass
	 * as the cause, so it appears only in the message; a null cause gives a null message.
	 */
	public OcspException(Throwable cause) {
		super((cause == null) ? null : cause.toString());
		errorCode = OCSP_GENERAL_ERROR;
	}

	/**
	 * Same message handling as the cause-only constructor, but keeps the caller's code instead of
	 * the general one.
	 */
	public OcspException(int errorCode, Throwable cause) {
		super((cause == null) ? null : cause.toString());
		this.errorCode = errorCode;
	}

	/**
	 * Assigned only by the constructors, with no setter, so it stays fixed for the life of the
	 * exception.
	 */
	private int errorCode;
	
	public int getErrorCode() {
		return this.errorCode;
	}
}
