/*
 * Checked exception that carries a negative E2E error code together with an optional cause and
 * message; getMessage and toString both put the code first.
 */
package com.bradezo.e2e.softcamp;

public class E2EException extends Exception
{
	public static int UNKNOWN_ERROR_IN_E2E = -101;
	public static int SEED_NOT_EXISTS_IN_THE_SESSION = -102;
	public static int EXTE2E_DECRYPT_ERROR = -103;
	public static int EXTE2E_DATA_FORMAT_ERROR = -105;
	public static int EXTE2E_VALUE_CONSISTENCY_FAIL = -106;
	public static int EXTE2E_DECRYPT_UNKNOWN_ERROR = -107;
	public static int E2E_FIELD_IS_NOT_ENCRYPTED = -108;
	public static int PARTNER_CODE_NOT_EXIST = -109;
	public static int DEFAULT_CONFIG_ERROR = -110;
	public static int NULL_PARAMTER_FOR_E2EDecryptor = -111;
	
	int    errorCode;
	String message;
	
	public E2EException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public E2EException(int errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
	}

	/**
	 * Unwraps a runtime E2E error, taking over its cause, its code and its message.
	 */
	public E2EException(E2ERuntimeException e) {
		super(e.getCause());
		this.errorCode = e.getErrorCode();
		this.message = e.getMessage();
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Falls back to Throwable's message when none was copied, so code -109 with no message or
	 * cause gives "-109:null".
	 */
	@Override
	public String getMessage()
	{
		String message = this.message==null ? super.getMessage() : this.message;		
		return errorCode + ":" + message;
	}

	@Override
	public String toString()
	{
		return errorCode + ":" + super.toString();
	}
}
