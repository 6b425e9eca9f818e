package com.fenmemex.mobilecore.client;

/**
 * A request that ended with an unexpected HTTP status code.
 */
public class HttpCodeException extends Exception {

    private final int code;

    public HttpCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
