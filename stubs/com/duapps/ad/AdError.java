/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A load error with its code and message.
 */
package com.duapps.ad;

public class AdError {
    public static final AdError IMPRESSION_LIMIT_ERROR = new AdError(1002, "impression limit reached");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }
}
