/*
 * Fans out activation broadcasts to in-process listeners through one shared receiver. The first
 * register creates the listener list and registers the receiver for the activate action, and later
 * calls only add listeners. Removing the last listener unregisters the receiver and clears both
 * statics, so the next register starts over.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.json.DebugLog;
import co.mellevel.lib.utils.ActionNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnActivateReceiver extends BroadcastReceiver {
    private static List<ActivatedListener> listeners;
    private static VpnActivateReceiver instance;

    public static void register(Context context, ActivatedListener listener) {
        if (listeners == null) {
            // Created together with the receiver; a non-null list means the receiver is
            // registered.
            listeners = Collections.synchronizedList(new ArrayList<ActivatedListener>());
            instance = new VpnActivateReceiver();
            IntentFilter intentFilter = new IntentFilter(ActionNames.getBroadcastAction());
            context.registerReceiver(instance, intentFilter);
        }

        // A second registration of the same listener is ignored, so each listener gets one
        // callback per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Context context, ActivatedListener listener) {
        if (listeners == null) {
            return;
        }

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

        if (listeners.isEmpty()) {
            try {
                context.unregisterReceiver(instance);
            } catch (IllegalArgumentException e) {
                DebugLog.print(e);
            }
            instance = null;
            listeners = null;
        }
    }

    private void notifyActivated(int step) {
        if (listeners == null) {
            return;
        }
        for (ActivatedListener listener : new ArrayList<>(listeners)) {
            listener.onActivated(step);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the broadcast carries no step.
        int step = intent.getIntExtra("step", -1);
        notifyActivated(step);
    }

    public interface ActivatedListener {
        void onActivated(int step);
    }
}
