/*
 * Unchecked exception that carries an integer error code beside the message or cause. toString and
 * getMessage both prefix "code:N message:", and a cause-only instance shows the cause's toString
 * as its message.
 */
package com.bradezo.e2e.softcamp;

class E2ERuntimeException extends RuntimeException {
	public int errorCode;

	public E2ERuntimeException(int errorCode) {
		this.errorCode = errorCode;
	}

	public E2ERuntimeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public E2ERuntimeException(int errorCode, Exception cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String toString() {
		return "code:" + this.errorCode + " message:" + super.toString();
	}

	public String getMessage() {
		return "code:" + this.errorCode + " message:" + super.getMessage();
	}
}
