package com.aliyun.polardb2.exception;

/**
 * An error of POLAR*Plus itself, reported as "PolarDB-nnnn: message" with its error code.
 */
public class InternalException extends Exception {
    private final int errorCode;

    public InternalException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
