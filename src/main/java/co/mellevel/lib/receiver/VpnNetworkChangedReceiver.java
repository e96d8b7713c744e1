/*
 * Shares one connectivity-change receiver among any number of listeners. The first register
 * creates the list and registers the receiver. Removing the last listener unregisters it and
 * resets the statics, so a later register starts fresh. Every read and change of the statics,
 * dispatch included, holds the same lock.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.mellevel.lib.json.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnNetworkChangedReceiver extends BroadcastReceiver {
    private static List<NetworkChangedListener> listeners;
    private static VpnNetworkChangedReceiver instance;
    /**
     * Used only as a monitor for synchronized; its boolean value is never read or set.
     */
    private static final AtomicBoolean lock = new AtomicBoolean();

    /**
     * 多个实例同时请求，使用同步锁
     *
     * @param context  上下文
     * @param listener 网络切换回调
     */
    public static void register(Context context, NetworkChangedListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = Collections.synchronizedList(new ArrayList<NetworkChangedListener>());
                instance = new VpnNetworkChangedReceiver();
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(instance, filter);
            }

            // The same listener added twice is kept once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

    }

    public static void unregister(Context context, NetworkChangedListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                return;
            }

            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }

            if (listeners.isEmpty()) {
                try {
                    // Must be a context the receiver was registered with, or the
                    // IllegalArgumentException below is logged and the state is cleared anyway.
                    context.unregisterReceiver(instance);
                } catch (IllegalArgumentException e) {
                    DebugLog.print(e);
                }
                instance = null;
                listeners = null;
            }
        }

    }

    private void notifyNetworkChanged(Context context) {
        synchronized (lock) {
            if (listeners == null) {
                return;
            }
            // Callbacks run while the lock is held; they get a copy, so a listener may call
            // register or unregister from here.
            for (NetworkChangedListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkChanged(context);
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyNetworkChanged(context);
    }

    public interface NetworkChangedListener {
        void onNetworkChanged(Context context);
    }
}
