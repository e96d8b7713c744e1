/*
 * Handles the app-install broadcast from the ad library. Each install is logged with an
 * "installed_" action tag. When a trial is pending and a VPN connection exists, the handler
 * instead requests a trial VIP grant on the shared task executor. Otherwise it logs the ad rank
 * carried in the intent.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.vip.billing.VipRequestTask;
import co.mellevel.lib.vip.common.VipHelper;
import co.mellevel.lib.vip.common.VipStatusManager;
import co.mellevel.lib.vip.model.VpnBonus;

import java.util.HashMap;
import java.util.Map;

public class DuappsAdReceiver extends BroadcastReceiver {
    /**
     * Rank passed both to the trial request and to VipHelper.start once the trial is granted.
     */
    private static int trialRank = 2;
    /**
     * Suffix of the logged action, so by default every install logs "installed_unknown".
     */
    private static String installSource = "unknown";

    /**
     * Cleared before the trial request is queued, so a second install broadcast cannot queue a
     * second request.
     */
    private static boolean trialPending;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.duapps.ad.ACTION_INSTALL".equals(action)) {
            return;
        }

        // No platform is passed, so reportInstallEvent sends only the action parameter.
        String actionValue = "installed_" + installSource;
        reportInstallEvent(context, null, actionValue);

        if (trialPending && SdkState.vpnConnection != null) {
            trialPending = false;
            VipRequestTask.Callback trialGrantCallback = new TrialGrantCallback(context);
            VipRequestTask requestTrialTask = new VipRequestTask(context, "trial_vip", null, trialGrantCallback, trialRank);
            TaskExecutor.getInstance().execute(requestTrialTask);
        } else {
            Bundle bundle = intent.getExtras();
            // A missing bundle or a missing "ad_inct_rank" extra both give -1, so the event is
            // logged with the string "-1".
            int rank = bundle != null ? bundle.getInt("ad_inct_rank", -1) : -1;
            StatsTracker.logEventWithParam(context, "vip_ad_install_callback", rank + "");
        }
    }

    /**
     * Inner (non-static) class, so it holds a reference to the receiver instance as well as the
     * Context.
     */
    private class TrialGrantCallback implements VipRequestTask.Callback {
        private Context context;

        private TrialGrantCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onBonusReceived(VpnBonus vpnBonus) {
            // The granted flag is set before the VIP service starts, and the bonus amounts are
            // ignored.
            VipStatusManager.getInstance().setTrialGranted(true);
            VipHelper.start(context, trialRank);
        }
    }

    /**
     * A parameter that is null or empty is left out of the map rather than sent blank.
     */
    public void reportInstallEvent(Context context, String platform, String actionValue) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(platform)) {
            params.put("platform", platform);
        }
        if (!TextUtils.isEmpty(actionValue)) {
            params.put("action", actionValue);
        }
        StatsTracker.logEventWithMap(context, "vip_ad_install", params);
    }
}
