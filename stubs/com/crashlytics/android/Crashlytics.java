/*
 * Stand-in for Crashlytics (its crash-report service can't be had here): it logs the exceptions
 * it is given.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}
