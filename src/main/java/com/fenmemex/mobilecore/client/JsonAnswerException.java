package com.fenmemex.mobilecore.client;

/**
 * An error reported by the server inside a JSON answer: its code (the error type), the message to show
 * and a detail text (the cause), which may be empty.
 */
public class JsonAnswerException extends Exception {

    private final String code;
    private final String detail;

    public JsonAnswerException(String code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + code + "] " + getMessage()
                + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
    }
}
