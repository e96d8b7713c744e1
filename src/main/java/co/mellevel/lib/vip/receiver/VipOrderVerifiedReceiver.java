/*
 * Shares one dynamically registered receiver for the app's "vip_order_verified" action among any
 * number of in-process listeners. The first addListener creates the list and registers the
 * receiver. The removeListener call that empties the list unregisters the receiver and resets both
 * static fields, so a later add registers again. Each received broadcast calls onVipVerifySuccess
 * on every listener.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.vip.util.VipConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VipOrderVerifiedReceiver extends BroadcastReceiver {

    private static VipOrderVerifiedReceiver receiverInstance;
    /**
     * Null means no receiver is registered; non-null means receiverInstance is registered with a
     * Context.
     */
    private static List<OrderVerifiedCallback> verifyListeners;

    public static void addListener(Context context, OrderVerifiedCallback verifiedListener) {
        if (verifyListeners == null) {
            verifyListeners = Collections.synchronizedList(new ArrayList<OrderVerifiedCallback>());
            receiverInstance = new VipOrderVerifiedReceiver();
            // Registration uses the Context of the first caller, and removal must pass a Context
            // that can unregister the same receiver.
            context.registerReceiver(receiverInstance, new IntentFilter(VipConstants.buildVipSdkAction(context, "vip_order_verified")));
        }

        // Duplicates are skipped, so a listener added twice is notified once and one remove drops
        // it.
        if (!verifyListeners.contains(verifiedListener)) {
            verifyListeners.add(verifiedListener);
        }
    }

    public static void removeListener(Context context, OrderVerifiedCallback verifiedListener) {
        if (verifyListeners == null) {
            return;
        }

        if (verifyListeners.contains(verifiedListener)) {
            verifyListeners.remove(verifiedListener);
        }

        if (verifyListeners.isEmpty()) {
            try {
                // IllegalArgumentException here means the receiver was not registered with this
                // Context; it is only logged, and the fields are still reset.
                context.unregisterReceiver(receiverInstance);
            } catch (IllegalArgumentException e) {
                DebugLog.logException(e);
            }
            receiverInstance = null;
            verifyListeners = null;
        }
    }

    private void notifyListeners() {
        if (verifyListeners == null) {
            return;
        }

        // Iterates over a copy, so a callback may remove itself, even emptying the list and
        // nulling the field, without breaking the loop.
        for (OrderVerifiedCallback callback : new ArrayList<>(verifyListeners)) {
            callback.onVipVerifySuccess();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyListeners();
    }

    public interface OrderVerifiedCallback {
        void onVipVerifySuccess();
    }
}
