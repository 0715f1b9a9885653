/*
 * Stand-in for LeanCloud's AVException: a failure of the stand-in backend, with a message a user
 * can read.
 */
package com.avos.avoscloud;

public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
