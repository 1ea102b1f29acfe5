/*
 * Unchecked exception for SSL failures; its four constructors pass the message and cause straight
 * to RuntimeException.
 */
package com.aliyun.polardb2.ssl;

public class PolarSSLError extends RuntimeException {
    public PolarSSLError() {
        super();
    }

    public PolarSSLError(String msg) {
        super(msg);
    }

    public PolarSSLError(Throwable ex) {
        super(ex);
    }

    public PolarSSLError(String msg, Throwable ex) {
        super(msg, ex);
    }
}
