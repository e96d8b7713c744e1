/*
 * Stand-in for Google Sign-In's client (Google Sign-In can't be had here): its sign-in intent opens
 * AccountNameActivity, and sign-out forgets the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, AccountNameActivity.class)
                .putExtra(AccountNameActivity.EXTRA_CLIENT_ID, options.serverClientId);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return new Task<>(null, null);
    }
}
