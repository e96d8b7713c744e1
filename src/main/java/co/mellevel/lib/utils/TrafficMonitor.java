package co.mellevel.lib.utils;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the engine's byte counts into totals and the bytes since the previous count, for the
 * listeners (the notification) and the traffic broadcast (VpnConnectManager's listeners).
 */
public class TrafficMonitor {
    public interface Listener {
        void onTrafficStats(long totalRead, long totalWrite, long readSpeed, long writeSpeed);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static long lastRead;
    private static long lastWrite;

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Totals since the tunnel came up; smaller totals than before mean a new tunnel. */
    public static synchronized void update(Context context, long totalRead, long totalWrite) {
        long readDelta = totalRead >= lastRead ? totalRead - lastRead : totalRead;
        long writeDelta = totalWrite >= lastWrite ? totalWrite - lastWrite : totalWrite;
        lastRead = totalRead;
        lastWrite = totalWrite;
        for (Listener listener : listeners) {
            listener.onTrafficStats(totalRead, totalWrite, readDelta, writeDelta);
        }
        Intent intent = new Intent(ActionNames.getTrafficAction());
        intent.putExtra("sent", totalWrite);
        intent.putExtra("recv", totalRead);
        context.sendBroadcast(intent);
    }
}
