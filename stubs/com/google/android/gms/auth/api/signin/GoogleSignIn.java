/*
 * Stand-in for Google Sign-In's entry points (Google Sign-In can't be had here). The signed-in
 * account is the one last picked in AccountNameActivity, kept in the stand-in's own preferences
 * until sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String name = prefs.getString("name", null);
        return name == null ? null : new GoogleSignInAccount(name, prefs.getString("client_id", null));
    }

    /** The account of AccountNameActivity's result, or a CANCELED ApiException when none was picked. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountNameActivity.EXTRA_NAME);
        if (TextUtils.isEmpty(name)) {
            return new Task<>(null, new ApiException(CommonStatusCodes.CANCELED));
        }
        return new Task<>(new GoogleSignInAccount(name, data.getStringExtra(AccountNameActivity.EXTRA_CLIENT_ID)), null);
    }

    static void remember(Context context, String name, String serverClientId) {
        prefs(context).edit().putString("name", name).putString("client_id", serverClientId).apply();
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gms.signin.stand-in", Context.MODE_PRIVATE);
    }
}
