/*
 * Runs one sign-in, restore or sign-out action behind a progress dialog and passes each outcome to
 * the caller's SignCallback. The action code in the arguments picks the path in onCreate: 12
 * starts SignOutTask, 11 starts SignInTask as a restore, and 10 starts the Facebook (type 1) or
 * Google (type 2) platform login. A platform login saves the account through SignHelper, tells the
 * listener onSignedIn, then runs the same restore task. Task results arrive on a worker thread
 * through internalListener, which posts them to the handler's thread, calls the listener and
 * closes the dialog.
 */
package co.mellevel.lib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import co.mellevel.lib.resources.SignResources;
import co.mellevel.lib.signin.SignAccount;
import co.mellevel.lib.signin.SignHelper;
import co.mellevel.lib.callback.SignCallback;
import co.mellevel.lib.callback.SimpleSignCallback;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.task.SignInTask;
import co.mellevel.lib.task.SignOutTask;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

/**
 * This sign dialog fragment conduct an async network task for sign in/out,
 * and then dismiss itself, do not rely on this fragment's state, it
 * works just like a static method.
 */
public class SignInDialogFragment extends DialogFragment {

    /**
     * Set in onAttach, so it is only valid once the fragment is attached; the tasks and the Google
     * client are built from it.
     */
    private Context context;
    /**
     * Set by the caller after construction and not kept in the arguments bundle, so a fragment
     * recreated by the system has no listener; every call on it is null-checked.
     */
    private SignCallback listener;

    private CallbackManager callbackManager;
    /**
     * Bound to the looper of the thread that constructs the fragment; message 1 polls for the
     * Facebook profile, and internalListener posts task results through it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                // wait until the Facebook profile has been loaded
                if (Profile.getCurrentProfile() == null) {
                    // Re-checks every 160 ms until the profile exists; for example, a profile
                    // ready at 400 ms is found on the third check, at 480 ms.
                    handler.sendEmptyMessageDelayed(1, 160);
                } else {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    Profile profile = Profile.getCurrentProfile();
                    SignAccount account = new SignAccount();
                    account.setUid(accessToken.getUserId());
                    account.setToken(accessToken.getToken());
                    account.setName(profile.getName());
                    account.setAvatarUrl(String.valueOf(profile.getProfilePictureUri(240, 240)));
                    account.setType(1);
                    // The account must be saved before startRestore, because SignInTask reads it
                    // back from SignHelper and returns without calling back if nothing is saved.
                    SignHelper.getInstance(context).savePlatformAccount(account);
                    startRestore();

                    SignHelper.logDebug("Signed with Facebook: " + account.toString());
                    if (listener != null) {
                        listener.onSignedIn(account);
                    }
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    public SignInDialogFragment() {
    }

    public void setListener(SignCallback listener) {
        this.listener = listener;
    }

    /**
     * creates the fragment for the given action and platform type
     */
    private static SignInDialogFragment newInstance(int action, int platformType) {
        Bundle args = new Bundle();
        args.putInt("sign_action_type", action);
        args.putInt("platform_type", platformType);

        SignInDialogFragment fragment = new SignInDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Code 10 is the platform sign-in action; the platform type must be 1 (Facebook) or 2 (Google)
     * for a login to start, and 0 throws in onCreate.
     */
    public static SignInDialogFragment forPlatform(int signPlatformType) {
        return newInstance(10, signPlatformType);
    }

    /**
     * restore account on the backend and fetch corresponding vip status,
     * only called when signed in
     */
    public static SignInDialogFragment forRestore() {
        return newInstance(11, 0);
    }

    /**
     * Sign-out needs no platform type, because SignOutTask reads the saved one itself.
     */
    public static SignInDialogFragment forSignOut() {
        return newInstance(12, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assert getArguments() != null;

        // An action other than 11 or 12 falls to the platform branch, so a missing code, read as
        // 0, is treated like 10.
        int actionType = getArguments().getInt("sign_action_type");
        if (actionType == 12) {
            // When the fragment is added, showProgress builds the ProgressDialog here, before
            // onCreateDialog, so onCreateDialog can return it as the fragment's dialog.
            showProgress(getString(SignResources.StringResources.libSign_sign_out));
            SignOutTask signOutTask = new SignOutTask(context, internalListener);
            TaskExecutor.getInstance().execute(signOutTask);

        } else if (actionType == 11) {
            showProgress(getString(SignResources.StringResources.libSign_restoring));

            SignInTask restoreTask = new SignInTask(context, internalListener);
            TaskExecutor.getInstance().execute(restoreTask);

        } else {
            int type = getArguments().getInt("platform_type");
            if (type == 0) {
                throw new IllegalArgumentException("Please check your platform type: 0");
            }
            // Facebook (type 1) gets no progress dialog at this point, so onCreateDialog falls
            // back to the default dialog; a type other than 1 or 2 shows progress but starts no
            // login.
            if (type != 1) {
                showProgress(getString(SignResources.StringResources.libSign_sign_in));
            }

            if (type == 1) {
                startFacebookSignIn();
            } else if (type == 2) {
                startGoogleSignIn();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the ProgressDialog prepared in onCreate, if there is one, in place of the default
        // dialog.
        if (progressDialog != null) {
            return progressDialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private ProgressDialog progressDialog;

    void showProgress(String message) {
        // Before attach there is no context to build a dialog from, so the call is ignored and no
        // message is set.
        if (!isAdded())
            return;

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Ends the fragment's single run: it hides the progress dialog, then dismisses the fragment
     * itself.
     */
    void closeDialog() {
        dismissProgress();
        dismiss();
    }


    /**
     * *************** Sign in Facebook *********************
     */

    private void startFacebookSignIn() {
        // A new CallbackManager is made for each login; onActivityResult hands it the login
        // activity's result so the registered callback fires.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginResult(loginResult);
                    }

                    public void onLoginResult(LoginResult loginResult) {
                        // Starts the same 160 ms profile poll the handler repeats, and unregisters
                        // the callback so a later login does not reach this fragment.
                        handler.sendEmptyMessageDelayed(1, 160);
                        LoginManager.getInstance().unregisterCallback(callbackManager);
                    }

                    @Override
                    public void onCancel() {
                        SignHelper.logDebug("Sign Facebook Cancel");
                        if (listener != null) {
                            listener.onCancel();
                        }
                        LoginManager.getInstance().unregisterCallback(callbackManager);
                        closeDialog();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        SignHelper.logDebug("Sign Facebook failed: " + e.getMessage());
                        if (listener != null) {
                            listener.onError(e.getMessage());
                        }
                        LoginManager.getInstance().unregisterCallback(callbackManager);
                        closeDialog();
                    }
                });

        // The login activity's result comes back to this fragment's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList(""));
    }

    /**
     * *************** Sign in Google *********************
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(SignResources.StringResources.google_sign_client_id))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
        Intent intent = client.getSignInIntent();
        // Request code 1001 is the one onActivityResult checks to read the Google account.
        startActivityForResult(intent, 1001);
    }

    /**
     * The sign-in and sign-out tasks call this on their worker thread; the caller's listener and
     * the dismiss run on the main thread.
     */
    private SignCallback internalListener = new SimpleSignCallback() {
        // Only the four task-result methods are overridden; the other SimpleSignCallback events
        // stay empty.
        @Override
        public void onSignInSuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSignInSuccess();
                    closeDialog();
                }
            });
        }

        @Override
        public void onSignInFailure(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSignInFailure(message);
                    closeDialog();
                }
            });
        }

        @Override
        public void onSignOutSuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSignOutSuccess();
                    closeDialog();
                }
            });
        }

        @Override
        public void onSignOutFailure(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSignOutFailure(message);
                    closeDialog();
                }
            });
        }
    };

    private void startRestore() {
        // Starts the restore with the platform account just saved; its result later closes the
        // dialog through internalListener.
        TaskExecutor.getInstance().execute(new SignInTask(context, internalListener));
        showProgress(getString(SignResources.StringResources.libSign_restoring));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook result is passed on first, whatever the request code; Google's code 1001 is
        // then handled here, and every other code goes to the superclass.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null account returns with neither a callback nor a dismissal.
                if (account == null) {
                    return;
                }

                SignAccount signAccount = new SignAccount();
                signAccount.setName(account.getDisplayName());
                Uri uri = account.getPhotoUrl();
                if (uri != null) {
                    // request a larger avatar than the default 96px one
                    int size = 240;
                    String url = uri.toString();
                    // Every "s96" in the photo URL becomes "s240"; a URL without "s96" is kept as
                    // it is.
                    url = url.replace("s96", "s" + String.valueOf(size));
                    signAccount.setAvatarUrl(url);
                }
                signAccount.setUid(account.getId());
                // The Google ID token is saved as the platform token that SignInTask sends to the
                // backend.
                signAccount.setToken(account.getIdToken());
                signAccount.setType(2);

                SignHelper.getInstance(context).savePlatformAccount(signAccount);
                if (listener != null) {
                    listener.onSignedIn(signAccount);
                }

                SignHelper.logDebug("Signed with Google: " + signAccount.toString());
                // As in the Facebook path, the account is saved before the restore starts, which
                // SignInTask needs.
                startRestore();
            } catch (ApiException e) {
                SignHelper.logDebug("Sign Google failed: " + e.getStatusCode() + " / " + e.getMessage());
                if (listener != null) {
                    // The listener gets the readable name of the status code rather than the
                    // exception message, which is only logged.
                    listener.onError(CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
                }
                closeDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
