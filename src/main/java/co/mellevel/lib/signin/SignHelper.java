/*
 * Manages a social sign-in session: it shows SignInDialogFragment dialogs to sign in, restore or
 * sign out, and keeps the signed-in account in a private SharedPreferences file. getInstance must
 * run before any other call, because it is what opens the preferences held in a static field.
 * Facebook is platform type 1 and Google is type 2. switchAccount signs out of the stored
 * platform's SDK and then shows the sign-in dialog again, and restoreSession shows its dialog only
 * while that SDK still reports an unexpired session.
 */
package co.mellevel.lib.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.callback.SignCallback;
import co.mellevel.lib.ui.SignInDialogFragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;

public class SignHelper {
    private static SignHelper instance;
    /**
     * Static and set only on the first getInstance call; contexts passed in later calls are
     * ignored.
     */
    private static SharedPreferences preferences;
    private static boolean debug;

    private SignHelper() {
    }

    public static SignHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SignHelper.class) {
                if (instance == null) {
                    instance = new SignHelper();
                    // The application context keeps the preferences independent of the activity or
                    // fragment passed in.
                    preferences = context.getApplicationContext().getSharedPreferences("co.mellevel.sign", Context.MODE_PRIVATE);
                }
            }
        }

        return instance;
    }

    public SignHelper setDebug(boolean debug) {
        // Static, so it turns logging on or off for every caller of logDebug.
        SignHelper.debug = debug;
        return this;
    }

    public void showSignInForActivity(final FragmentActivity activity, final int type, final SignCallback callback) {
        SignInDialogFragment fragment = SignInDialogFragment.forPlatform(type);
        fragment.setListener(callback);
        // Shown through the activity's fragment manager under the tag "sign_in"; the fragment
        // version below uses the child fragment manager instead.
        fragment.show(activity.getSupportFragmentManager(), "sign_in");
    }

    public void showSignInForFragment(final Fragment fragment, final int type, final SignCallback callback) {
        SignInDialogFragment dialogFragment = SignInDialogFragment.forPlatform(type);
        dialogFragment.setListener(callback);
        dialogFragment.show(fragment.getChildFragmentManager(), "sign_in");
    }

    public void restoreSession(Fragment fragment, SignCallback callback) {
        // With no saved account, this returns without calling the callback; with a saved account
        // whose session has expired, it returns after callback.onFinish() has run.
        if (!hasValidSession(fragment.getContext(), callback)) {
            return;
        }

        SignInDialogFragment dialogFragment = SignInDialogFragment.forRestore();
        dialogFragment.setListener(callback);
        dialogFragment.show(fragment.getChildFragmentManager(), "restore");
    }

    public void showSignOut(final FragmentActivity activity, final SignCallback callback) {
        SignInDialogFragment fragment = SignInDialogFragment.forSignOut();
        fragment.setListener(callback);
        fragment.show(activity.getSupportFragmentManager(), "sign_out");
    }

    // Signs out of the current platform, then shows the sign-in dialog for it again
    public void switchAccount(final FragmentActivity activity, final SignCallback callback) {
        final int type = getPlatformType();
        if (type == 1) { // Facebook
            // Facebook sign-out is called directly, and the dialog opens right after it.
            LoginManager.getInstance().logOut();
            showSignInForActivity(activity,type, callback);
        } else if (type == 2) { // Google
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, builder.build());
            // Google sign-out completes later, and the dialog opens only on success. On failure,
            // or for any other type such as 0, nothing is shown and the callback is never called.
            signInClient.signOut()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            showSignInForActivity(activity, type, callback);
                        }
                    });
        }
    }

    public int getPlatformType() {
        // Returns 0 when no account has been saved.
        return preferences.getInt("platform_type", 0);
    }

    public void savePlatformAccount(SignAccount account) {
        // apply writes to disk in the background, but getPlatformAccount sees the new values at
        // once.
        preferences.edit()
                .putString("platform_uid", account.getUid())
                .putString("platform_token", account.getToken())
                .putString("platform_name", account.getName())
                .putString("platform_avatar_url", account.getAvatarUrl())
                .putInt("platform_type", account.getType())
                .apply();
    }

    public SignAccount getPlatformAccount() {
        String uid = preferences.getString("platform_uid", "");
        // The uid alone decides whether an account exists; the other fields fall back to empty
        // text or type 0.
        if (TextUtils.isEmpty(uid)) {
            return null;
        }

        SignAccount account = new SignAccount();
        account.setName(preferences.getString("platform_name", ""));
        account.setAvatarUrl(preferences.getString("platform_avatar_url", ""));
        account.setUid(uid);
        account.setToken(preferences.getString("platform_token", ""));
        account.setType(preferences.getInt("platform_type", 0));
        return account;
    }

    public void clearPlatformAccount() {
        // Clears every key in this preferences file, not only the platform_ ones.
        preferences.edit().clear().apply();
    }

    // Whether the saved account still has a usable session; if not, the callback is finished
    private boolean hasValidSession(Context context, SignCallback callback) {
        SignAccount account = getPlatformAccount();
        if (account == null) {
            return false;
        }

        int type = account.getType();
        boolean needSignIn = true;
        if (type == 1) { // Facebook
            AccessToken token = AccessToken.getCurrentAccessToken();
            // Checks the Facebook SDK's current token, not the token saved in preferences.
            needSignIn = token == null || token.isExpired();
        } else if (type == 2) { // Google
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
            needSignIn = lastSignedInAccount == null || lastSignedInAccount.isExpired();
        }

        // Any type other than 1 or 2 leaves needSignIn true, so such an account always counts as
        // needing sign-in.
        if (needSignIn && callback != null) {
            callback.onFinish();
        }

        return !needSignIn;
    }

    public static void logDebug(String msg) {
        if (debug) {
            Log.d("libSign", msg);
        }
    }
}
