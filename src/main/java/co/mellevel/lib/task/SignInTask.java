/*
 * Posts the saved platform account, with the current connection's user id and token, to the
 * account login endpoint on a worker thread. It copies any returned membership into shared state
 * and reports the outcome to the callback. The account must be saved through SignHelper before the
 * task starts, otherwise the task ends without calling back.
 */
package co.mellevel.lib.task;

import android.content.Context;

import co.mellevel.lib.signin.SignAccount;
import co.mellevel.lib.signin.SignHelper;
import co.mellevel.lib.callback.SignCallback;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.utils.ApiUrlManager;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.VpnUtils;

import org.json.JSONObject;

public class SignInTask extends Thread {
    private Context context;
    private SignCallback callback;

    public SignInTask(Context context, SignCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        SignAccount account = SignHelper.getInstance(context).getPlatformAccount();
        // With no saved platform account the task returns before any request, and neither
        // onSignInSuccess nor onSignInFailure is called.
        if (account == null) {
            return;
        }
        // Every "abc" substring is removed from the chosen server URL, then a trailing slash is
        // ensured so the endpoint path joins cleanly.
        String prefix = ApiUrlManager.randomServerUrl().replace("abc", "");
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        String url = prefix + "mms/account/v1/oauth/login";
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", SdkState.vpnConnection.userId);
            data.put("token", SdkState.vpnConnection.token);

            data.put("platform_uid", account.getUid());
            data.put("platform_type", account.getType());
            data.put("platform_token", account.getToken());

            // the body holds tokens, so it is not logged
            SignHelper.logDebug("sign in: \nurl: " + url + "\nheader: " + VpnUtils.buildRequestHeaders(context));

            ApiHttpClient httpClient = ApiHttpClient.getInstance();
            String result = httpClient.post(url, VpnUtils.buildRequestHeaders(context), data);

            // A reply that is not a JSON object throws here, so it is reported through
            // onSignInFailure like a network error.
            JSONObject json = new JSONObject(result);
            SignHelper.logDebug("response: " + json);

            applyVip(context, json);

            if (callback != null) {
                callback.onSignInSuccess();
            }
        } catch (Exception e) {
            SignHelper.logDebug("sign in failed: " + e.getMessage());

            if (callback != null) {
                callback.onSignInFailure(e.getMessage());
            }
        }
    }

    /**
     * Changes shared state only when the reply has a "vip" object; missing fields take the
     * optString/optLong/optInt defaults, so a vip object without "auto_renew_status" sets
     * auto-renewal false and one without "expire_at_ms" sets expiry 0.
     */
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
