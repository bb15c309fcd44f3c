package com.syrabex.gorillatracks.services.network;

/**
 * Why a server call failed: the HTTP status (or NO_RESPONSE when the server was not reached) and
 * a message.
 */
public class ApiError {

    public static final int NO_RESPONSE = -1;

    private final int mCode;
    private final String mMessage;

    public ApiError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
