/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Logging.
 */
package com.duapps.ad;

import android.util.Log;

public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logThrowable(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
