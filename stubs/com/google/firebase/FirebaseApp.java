/*
 * Stand-in for Firebase's app object (the Firebase SDK can't be had here): it only keeps the
 * application context for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    /** The context given to initializeApp, or null before it. */
    public static Context getContext() {
        return instance == null ? null : instance.context;
    }
}
