/*
 * Builds a JSON body from the bonus type, rank, optional platform and the current SdkState
 * account, posts it to the BONUS URL of the handler VipFactory creates, and on a code 0 reply maps
 * the reply onto a VpnBonus for the callback.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.net.ApiHttpClient;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.api.ServiceUrlProvider;
import co.mellevel.lib.vip.common.VipFactory;
import co.mellevel.lib.vip.model.VpnBonus;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Asks the VIP service for a bonus of the given type (e.g. "trial_vip") for the activated user;
 * the callback runs, on this task's thread, only when the server grants it (code 0).
 */
public class VipRequestTask implements Runnable {

    public interface Callback {
        void onBonusReceived(VpnBonus vpnBonus);
    }

    private final String type;
    private final String platform;
    private final Callback callback;
    private final int rank;

    /**
     * context is not kept.
     */
    public VipRequestTask(Context context, String type, String platform, Callback callback, int rank) {
        this.type = type;
        this.platform = platform;
        this.callback = callback;
        this.rank = rank;
    }

    @Override
    public void run() {
        // Without an activated account nothing is sent and the callback never runs.
        ConnectionInfo connection = SdkState.vpnConnection;
        if (connection == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("rank", rank);
            body.put("uid", connection.uid);
            body.put("user_id", connection.userId);
            body.put("token", connection.token);
            // platform is sent only when non-empty.
            if (!TextUtils.isEmpty(platform)) {
                body.put("platform", platform);
            }
            String url = VipFactory.createVipHandler().getServiceUrl(ServiceUrlProvider.UrlType.BONUS);
            JSONObject result = new JSONObject(ApiHttpClient.getInstance().post(url, body));
            if (result.optInt("code", -1) == 0 && callback != null) {
                // The whole reply, not a data field inside it, is mapped onto VpnBonus.
                callback.onBonusReceived(new Gson().fromJson(result.toString(), VpnBonus.class));
            }
        } catch (Exception e) {
            // Any failure is only logged, and the callback is not called.
            DebugLog.print(e);
        }
    }
}
