/*
 * Checked exception that carries a numeric error code from the constants below. It can also carry
 * optional data: signer results, a PKCS#7 signed data string and VPCG provider error details. Each
 * of these is set after construction and is null until then. The codes are negative and grouped by
 * range, such as -14xx for CRL checks and -15xx for OCSP. toCryptoException wraps an arbitrary
 * exception but returns one that is already a CryptoException unchanged, so it is never wrapped
 * twice.
 */
package com.bradezo.crypto;

import com.bradezo.service.VpcgProviderErrorInfo;

import java.util.List;

public class CryptoException extends Exception {

	/**
	 * -1xx: argument and configuration problems.
	 */
	public static final int WRONG_ARGUMENT_ERROR = -101;
	public static final int CONFIGURATION_ERROR = -102;
	/**
	 * -2xx: general cryptography failures and certificate path and validity problems.
	 */
	public static final int CRYPTOGRAPHY_ERROR = -201;
	public static final int CERTIFICATE_PATH_VALIDATION_ERROR = -202;
	public static final int EXPIRED_CERTIFICATE_ERROR = -203;
	public static final int NOT_YET_VALID_CERTIFICATE_ERROR = -204;
	/**
	 * -3xx: OID and signature checks.
	 */
	public static final int OID_CHECK_FAIL = -301;
	public static final int OID_CHECK_ERROR = -302;
	public static final int SIGN_CHECK_ERROR = -303;
	/**
	 * -4xx: VID parsing and parameter errors; VID_CHECK_FAIL instead uses -1701, in the -17xx
	 * range shared with the CI codes.
	 */
	public static final int VID_PARSING_ERROR = -401;
	public static final int VID_INVALID_PARAM_IDN_VALUE = -402;
	public static final int VID_INVALID_PARAM_RANDOM_VALUE = -403;
	public static final int VID_CHECK_FAIL = -1701;
	/**
	 * -5xx: user confirmation format errors.
	 */
	public static final int DUPLICATE_USER_CONFIRM_FORMAT_ERROR = -501;
	public static final int USER_CONFIRM_FORMAT_ERROR = -502;
	/**
	 * -6xx: signing; -6021 extends the detached-sign code -602.
	 */
	public static final int SIGN_ERROR = -601;
	public static final int DETACHED_SIGN_ERROR = -602;
	public static final int ADD_SIGNER_TO_DETACHED_SIGN_ERROR = -6021;
	/**
	 * -7xx: PKCS#8 and PKCS#12 key loading.
	 */
	public static final int PKCS8_ERROR = -701;
	public static final int PKCS8_PASSWORD_ERROR = -702;
	public static final int PKCS12_LOAD_ERROR = -703;
	/**
	 * -11xx: detailed argument errors.
	 */
	public static final int WRONG_ARGUMENT_ERROR_DATA_NULL = -1101;
	public static final int WRONG_ARGUMENT_ERROR_BASE64_DECODING = -1102;
	public static final int WRONG_ARGUMENT_ERROR_NOT_SUPPORTED_ENCODING = -1103;
	/**
	 * -12xx: PKCS#7 verification and enveloped data creation.
	 */
	public static final int PKCS7_VERIFY_DATA_PARSING_ERROR = -1201;
	public static final int PKCS7_VERIFY_NOT_FOUND_COLLECTION_TYPE_ERROR = -1202;
	public static final int PKCS7_VERIFY_NOT_FOUND_PROVIDER_ERROR = -1203;
	public static final int PKCS7_VERIFY_HANDLE_CMS_ERROR = -1204;
	public static final int PKCS7_VERIFY_GET_CERT_AND_CRL_ERROR = -1205;
	public static final int PKCS7_VERIFY_NOT_FOUND_SIGNATURE_ALGORITHM_ERROR = -1206;
	public static final int PKCS7_VERIFY_NOT_SUPPORTED_PARSING_ENCODING_ERROR = -1207;
	public static final int PKCS7_ENVELOPED_DATA_CREATE_ERROR = -1211;
	/**
	 * -13xx: certificate path validation.
	 */
	public static final int PATH_VALIDATION_ERROR = -1301;
	public static final int PATH_VALIDATION_CERT_PARSING_ERROR = -1302;
	public static final int PATH_VALIDATION_IS_SELF_SIGNED_CERT_ERROR = -1303;
	public static final int PATH_VALIDATION_SELF_SIGNED_CERT_CHECK_ERROR = -1304;
	public static final int PATH_VALIDATION_CERT_PATH_BUILD_ERROR = -1305;
	/**
	 * -14xx: CRL checks; CRLVerifier maps every CRL failure onto one of these.
	 */
	public static final int CRL_VALIDATION_ERROR = -1401;
	public static final int CRL_VALIDATION_GET_DP_FROM_CERT_ERROR = -1402;
	public static final int CRL_VALIDATION_CRL_DP_PARSING_ERROR = -1403;
	public static final int CRL_VALIDATION_CRL_DOWNLOAD_ERROR= -1404;
	public static final int CRL_VALIDATION_CRL_GENERATION_ERROR= -1405;
	public static final int CRL_VALIDATION_CERT_REVOKED= -1406;
	public static final int CRL_VALIDATION_NETWORK_ERROR = -1407;
	/**
	 * -15xx: OCSP errors and non-good OCSP results.
	 */
	public static final int OCSP_GENERAL_ERROR = -1501;
	public static final int OCSP_INITIALIZED_ERROR = -1502;
	public static final int OCSP_NOT_RESPONSE_MESSAGE_ERROR = -1503;
	public static final int OCSP_GENERATE_REQUEST_ERROR = -1504;
	public static final int OCSP_HANDLE_RESPONSE_ERROR = -1505;
	public static final int OCSP_TRANSPORT_ERROR = -1506;
	public static final int OCSP_RESULT_UNKNOWN = -1507;
	public static final int OCSP_RESULT_REVOKED = -1508;
	public static final int OCSP_RESULT_NO_STATUS = -1509;
	public static final int POLICY_CHECK_NO_OIDS_ERROR = -1601;
	public static final int CI_VERIFY = -1702;
	public static final int CI_CHECK_NOT_SUPPORTED = -1703;
	/**
	 * -18xx: user confirmation comparison.
	 */
	public static final int USER_CONFIRM_FORMAT_NONE = -1801;
	public static final int USER_CONFIRM_FORMAT_NOT_EQUAL = -1802;
	public static final int PKCS7_DATA_IS_NOT_EQUAL_TO_CONFIRM_FORMAT_ORIGIN_DATA = -1803;
	/**
	 * -19xx: nonce checks.
	 */
	public static final int NONCE_CHECK_FAIL = -1901;
	public static final int NONCE_VALUE_NULL = -1902;
	public static final int DUPLICATE_DELFINO_NONCE_ERROR = -1903;
	/**
	 * -20xx: secure channel encryption, decryption and hashing.
	 */
	public static final int SECURE_CHANNEL_HANDLER_ENCRYPT_DATA_FAIL = -2001;
	public static final int SECURE_CHANNEL_HANDLER_DECRYPT_DATA_FAIL = -2002;
	public static final int SECURE_CHANNEL_HANDLER_HASH_FAIL = -2003;
	/**
	 * -30xx file PKCS#7 and -31xx file signing.
	 */
	public static final int FILE_PKCS7_FILE_NOT_FOUND = -3001;
	public static final int FILE_PKCS7_MALFORMED_DATA = -3002;
	public static final int FILE_SIGN_TBS_FILE_NOT_FOUND = -3101;
	public static final int FILE_SIGN_TBS_FILE_LOAD_FAIL = -3102;
	public static final int FILE_SIGN_SINGER_CERT_CONVERT_FAIL = -3103;
	public static final int FILE_SIGN_NOT_FOUND_PROVIDER_ERROR = -3104;
	public static final int FILE_SIGN_NO_SIGNATURE_ALGORITHM = -3105;
	public static final int FILE_SIGN_CANNOT_EXTRACT_PUB_KEY_FROM_CERT= -3106;
	public static final int FILE_SIGN_VERFIY_SIGNATURE_INIT_FAIL_ = -3107;
	public static final int NOT_IMPLEMENTED_YET = -4000;
	/**
	 * -50xx: VPCG provider operations.
	 */
	public static final int VPCG_NOT_SUPPORTED_PROVIDER = -5001;
	public static final int VPCG_GET_SIGNED_DATA = -5002;
	public static final int VPCG_VERIFY_RI = -5003;
	public static final int VPCG_DEREGISTER = -5004;
	

	/**
	 * Package-visible, so classes in this package can read it without calling getErrorCode.
	 */
	int errorCode;
	private static final long serialVersionUID = 3878972029797959818L;
	
	/**
	 * Optional payload, null unless setSignerInfoResults is called.
	 */
	private List<SignerInfoResult> signerInfoResults = null;
	private String pkcs7SignedData = null;
	private VpcgProviderErrorInfo vpcgProviderErrorInfo;
	
	public CryptoException(int errorCode, String message) {
		// Delegates with no cause.
		this(errorCode, message, null);
	}
	
	public CryptoException(int errorCode, String message, Exception reason) {
		super(message, reason);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public static CryptoException toCryptoException(int errorCode, Exception e) {
		// The existing object is returned, so the errorCode argument is ignored. Example:
		// toCryptoException(SIGN_ERROR, e) where e has VID_CHECK_FAIL still reports -1701.
		if (e instanceof CryptoException) return (CryptoException) e;
		
		// The message is copied from e, so it is null when e has no message.
		return new CryptoException(errorCode, e.getMessage(), e);
	}

	public List<SignerInfoResult> getSignerInfoResults() {
		return signerInfoResults;
	}

	public void setSignerInfoResults(List<SignerInfoResult> signerInfoResults) {
		this.signerInfoResults = signerInfoResults;
	}

	public VpcgProviderErrorInfo getVpcgProviderErrorInfo() {
		return vpcgProviderErrorInfo;
	}

	public void setVpcgProviderErrorInfo(VpcgProviderErrorInfo vpcgProviderErrorInfo) {
		this.vpcgProviderErrorInfo = vpcgProviderErrorInfo;
	}

	public String getPkcs7SignedData() {
		return pkcs7SignedData;
	}

	public void setPkcs7SignedData(String pkcs7SignedData) {
		this.pkcs7SignedData = pkcs7SignedData;
	}
}
