/*
 * Stand-in for Google Play services' CommonStatusCodes (Play services can't be had here): the
 * codes the sign-in stand-in gives, and their names.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int CANCELED = 16;

    public static String getStatusCodeString(int statusCode) {
        return statusCode == CANCELED ? "CANCELED" : "unknown status code: " + statusCode;
    }
}
