/*
 * Checked exception for screen-keyboard decoding. It carries SESSION_NOT_FOUND when the session
 * has no keyboard data, or DECRYPT_FAIL when a code has no mapping, and toString appends the code.
 */
package com.bradezo.screenkeyboard;

/**
 * 스크린 키보드 복호화 예외 Exception.
 */
public class KeyboardMapperException extends Exception {

    public static final int SESSION_NOT_FOUND = -101;
    public static final int DECRYPT_FAIL = -102;

    int errorcode;

    public KeyboardMapperException(int errorcode, String message) {
        super(message);
        this.errorcode = errorcode;
    }

    public int getErrorCode() {
        return this.errorcode;
    }

    @Override
    public String toString() {
        return super.toString() + " code: " + this.errorcode;
    }
}
