/*
 * Gives each SignCallback method an empty body, so a subclass overrides only the events it needs;
 * the dialog's internal listener does this for the four task results.
 */
package co.mellevel.lib.callback;

import co.mellevel.lib.signin.SignAccount;

public class SimpleSignCallback implements SignCallback {
    @Override
    public void onCancel() {

    }

    @Override
    public void onSignedIn(SignAccount account) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onSignInSuccess() {

    }

    @Override
    public void onSignInFailure(String message) {

    }

    @Override
    public void onSignOutSuccess() {

    }

    @Override
    public void onSignOutFailure(String message) {

    }

    @Override
    public void onFinish() {

    }

}
