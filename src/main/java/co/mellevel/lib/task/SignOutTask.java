/*
 * Tells the backend the user is signing out, then signs out of the matching platform SDK and
 * clears the saved platform account, reporting success or failure to the callback from the worker
 * thread. The backend call comes first: if the post, or parsing its reply, throws, neither the SDK
 * sign-out nor the local clear happens and the account stays saved.
 */
package co.mellevel.lib.task;

import android.content.Context;

import co.mellevel.lib.signin.SignHelper;
import co.mellevel.lib.callback.SignCallback;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;

public class SignOutTask extends Thread {
    private Context context;
    private SignCallback callback;

    public SignOutTask(Context context, SignCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        int signType = SignHelper.getInstance(context).getPlatformType();
        // Type 0 means no platform account is saved; the task returns without a request or any
        // callback.
        if (signType == 0) {
            return;
        }
        String prefix = ApiUrlManager.randomServerUrl().replace("abc", "");
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        String url = prefix + "mms/account/v1/oauth/logout";
        JSONObject data = new JSONObject();
        // Unlike sign-in, the body carries only the connection's user id and token, not the
        // platform account.
        try {
            data.put("user_id", SdkState.vpnConnection.userId);
            data.put("token", SdkState.vpnConnection.token);

            // the body holds the token, so it is not logged
            SignHelper.logDebug("Sign Out: \nurl: " + url + "\nheader:" + VpnUtils.buildRequestHeaders(context));

            ApiHttpClient httpClient = ApiHttpClient.getInstance();
            String result = httpClient.post(url, VpnUtils.buildRequestHeaders(context), data);

            JSONObject json = new JSONObject(result);
            SignHelper.logDebug("response: " + json);

            // The logout reply may also carry a "vip" object, which updates the stored membership
            // the same way as in SignInTask.
            applyVip(context, json);

            // Type 1 is the Facebook account and type 2 the Google account, matching the types the
            // sign-in dialog saves; any other type skips the SDK sign-out but still clears the
            // local account.
            if (signType == 1) {
                LoginManager.getInstance().logOut();
            } else if (signType == 2) {
                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .build();
                GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
                // The returned sign-out Task is not awaited, so the local account is cleared and
                // success reported without waiting for Google's sign-out to finish.
                client.signOut();
            }

            SignHelper.getInstance(context).clearPlatformAccount();
            if (callback != null) {
                callback.onSignOutSuccess();
            }
        } catch (Exception e) {
            SignHelper.logDebug("Sign out failed: " + e.getMessage());

            if (callback != null) {
                callback.onSignOutFailure(e.getMessage());
            }
        }
    }

    private static void applyVip(Context context, JSONObject json) {
        if (json == null)
            return;

        JSONObject vip = json.optJSONObject("vip");
        if (vip != null) {
            Membership membership = SdkState.vpnConnection.getMembership();
            membership.setProductId(vip.optString("product_id"));
            membership.setExpireTime(vip.optLong("expire_at_ms"));
            membership.setAutoRenewing(vip.optInt("auto_renew_status") > 0);
            SdkState.vpnConnection.setMembership(membership);

            VpnUtils.saveConnectionInfo(context, SdkState.vpnConnection);
        }
    }
}
