/*
 * A HandlerThread whose handler exists only after start(), so post, postDelayed and
 * removeCallbacks must not be called before it.
 */
package co.mellevel.lib.stats;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The analytics background thread with its handler.
 */
class StatsThread extends HandlerThread {
    private Handler handler;

    StatsThread(String name) {
        super(name);
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper blocks until the new thread has prepared its looper.
        handler = new Handler(getLooper());
    }

    void post(Runnable task) {
        handler.post(task);
    }

    void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}
