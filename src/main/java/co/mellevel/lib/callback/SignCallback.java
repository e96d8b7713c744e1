package co.mellevel.lib.callback;

import co.mellevel.lib.signin.SignAccount;

public interface SignCallback {
    void onCancel();

    /**
     * Callback when sign in successfully
     *
     * @param account: User's account info, returned when the callback is invoked.
     */
    void onSignedIn(SignAccount account);

    void onError(String message);

    void onSignInSuccess();

    void onSignInFailure(String message);

    void onSignOutSuccess();

    void onSignOutFailure(String message);

    void onFinish();
}
