package com.syrabex.gorillatracks.services.network;

/**
 * Why a server call failed: the server's status line, or why the server was not reached.
 */
public class ApiError {

    private final String mMessage;

    public ApiError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
