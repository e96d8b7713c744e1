/*
 * Sends analytics events to Flurry and Answers at once while a session counts as alive; otherwise
 * it parks them on a worker thread that is started on demand. lastSessionTime is 0 while resumed,
 * or else the time of the last pause or session start; the session stays alive for 10 s after it.
 * Parked events gather in pendingEvents, flushTask writes them to the database 4 s after the last
 * one, and the thread quits after 10 s idle. On a Flurry session start, or a resume more than 2 s
 * after the session mark, flushPending dispatches memory and stored events and deletes those sent.
 */
package co.mellevel.lib.stats;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsTracker {
    // The class itself, so that enqueue and flushPending hold it from ensureThread to their last
    // post, and quitTask cannot quit and clear the thread in between.
    private static final Object lock = StatsTracker.class;
    /**
     * Changed only by tasks on the worker thread; copy-on-write iteration walks a snapshot of the
     * list.
     */
    private static final List<PendingEvent> pendingEvents = new CopyOnWriteArrayList<>();
    private static StatsThread statThread;

    /**
     * Starts at -1, so isSessionAlive stays false until a Flurry session starts or onResume sets
     * 0.
     */
    private static volatile long lastSessionTime = -1;

    public static void initialize(Context context) {
        AppTypeDetector.initialize(context);
        // Creating the database here lets later StatsStore calls find a non-null instance.
        StatsDatabase.create(context);

        Fabric.with(context, new Answers(), new Crashlytics());
    }

    private static void ensureThread() {
        synchronized (lock) {
            if (statThread == null) {
                statThread = new StatsThread("StatAgent");
                try {
                    statThread.start();
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                    // A thread that failed to start is dropped, so callers see null and give up.
                    statThread = null;
                }
            } else {
                // Reusing a running thread cancels its scheduled quit so it stays up for the new
                // work.
                statThread.removeCallbacks(quitTask);
            }
        }
    }

    // Set in onResume, cleared in onPause
    private static boolean resumed = false;
    public static void initFlurry(final Context context, String flurryKey) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        // While resumed, 0 keeps the session alive indefinitely; otherwise the
                        // start time keeps it alive for 10 s.
                        if (resumed) {
                            lastSessionTime = 0;
                        } else {
                            lastSessionTime = System.currentTimeMillis();
                        }
                        flushPending(context.getApplicationContext());
                    }
                })
                .build(context.getApplicationContext(), flurryKey);
    }

    // Stores queued events in the database, then schedules the thread to quit
    private static final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // The thread may have quit and been cleared since this task was posted.
            if (statThread == null) return;
            statThread.removeCallbacks(quitTask);
            if (!pendingEvents.isEmpty()) {
                for (PendingEvent event : pendingEvents) {
                    try {
                        StatsStore.insertEvent(event.eventId, event.eventValue);
                    } catch (Exception e) {
                        // After a failed insert the loop stops, and the clear below still empties
                        // the whole list.
                        break;
                    }
                }
                pendingEvents.clear();
            }
            if (statThread != null) {
                // Quits the idle thread 10 s after a flush unless new work cancels quitTask first.
                statThread.postDelayed(quitTask, 10000);
            }
        }
    };

    private static synchronized boolean isSessionAlive() {
        // Example: paused at t=100000 ms, the session is alive at t=105000 and dead at t=111000;
        // with -1 it is never alive, as the gap is huge.
        return lastSessionTime == 0 || System.currentTimeMillis() - lastSessionTime < 10000;
    }

    public static void onResume(final Context context) {
        if (isSessionAlive()) {
            // Example: paused at t, resumed at t+1500 gives no flush, at t+5000 a flush; if the
            // mark is 0, the gap always exceeds 2000, so a repeated resume flushes too.
            if (System.currentTimeMillis() - lastSessionTime > 2000) {
                flushPending(context);
            }
            lastSessionTime = 0;
        }
        resumed = true;
    }

    public static void onPause(Context context) {
        if (isSessionAlive()) {
            // Stamping the pause time keeps the session alive 10 s more, so a quick return counts
            // as the same session.
            lastSessionTime = System.currentTimeMillis();
        }
        resumed = false;
    }

    private static final Runnable quitTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (statThread != null) {
                    statThread.quit();
                    statThread = null;
                }
            }
        }
    };

    /**
     * Static synchronized, so this holds the same class lock as ensureThread and quitTask.
     */
    private static synchronized void enqueue(Context context, final PendingEvent event) {
        StatsDatabase.create(context);
        ensureThread();
        if (statThread == null) return;
        try {
            statThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The add runs on the worker thread, so every change to the list happens
                        // on that one thread.
                        pendingEvents.add(event);
                    } catch (OutOfMemoryError e) {
                        pendingEvents.clear();
                    }
                }
            });
            statThread.removeCallbacks(flushTask);
            // Every enqueue pushes the flush back, so a burst of events is written in one flush 4
            // s after its last event.
            statThread.postDelayed(flushTask, 4000);
        } catch (NullPointerException e) {
            // ignored
        }
    }

    private static synchronized void flushPending(final Context context) {
        ensureThread();
        if (statThread == null) return;
        // The task below dispatches the in-memory events directly, so the scheduled database write
        // is no longer needed.
        statThread.removeCallbacks(flushTask);
        statThread.post(new Runnable() {
            @Override
            public void run() {
                if (statThread == null) return;
                statThread.removeCallbacks(quitTask);
                // In-memory events are dispatched whether or not the session is alive.
                for (PendingEvent event : pendingEvents) {
                    event.dispatch(context);
                }
                pendingEvents.clear();
                List<PendingEvent> events;
                try {
                    events = StatsStore.loadEvents();
                } catch (OutOfMemoryError e) {
                    // too many stored events: drop them all and stop
                    try {
                        StatsStore.deleteAll();
                    } catch (Exception ignored) {
                    }
                    // Runs quitTask on the worker thread itself; it takes the lock and clears
                    // statThread.
                    quitTask.run();
                    return;
                } catch (Exception e) {
                    events = new ArrayList<>();
                }

                List<PendingEvent> sendEvents = new ArrayList<>();
                for (PendingEvent e : events) {
                    // Dispatching stops once the session expires; undispatched events stay stored
                    // for the next flush.
                    if (!isSessionAlive()) break;
                    e.dispatch(context);
                    sendEvents.add(e);
                }
                // remove what was sent: everything at once, or one by one
                if (!events.isEmpty() && events.size() == sendEvents.size()) {
                    try {
                        StatsStore.deleteAll();
                    } catch (Exception ignored) {
                    }
                } else {
                    for (PendingEvent e : sendEvents) {
                        try {
                            StatsStore.deleteEvent(e);
                        } catch (Exception ignored) {
                            break;
                        }
                    }
                }
                quitTask.run();
            }
        });
    }

    public static void logEvent(Context context, String eventId) {
        if (isSessionAlive()) {
            FlurryAgent.logEvent(eventId);
            Answers.getInstance().logCustom(new CustomEvent(eventId));
            saveEvent(eventId, null);
        } else {
            PendingEvent event = new PendingEvent();
            event.eventId = eventId;
            enqueue(context, event);
        }
    }

    public static void logEventWithParam(Context context, String eventId, String value) {
        if (isSessionAlive()) {
            Map<String, String> param = new HashMap<>();
            // Flurry and the pending event get the value under "params", while Answers gets it
            // under "value".
            param.put("params", value);
            FlurryAgent.logEvent(eventId, param);
            Answers.getInstance().logCustom(new CustomEvent(eventId)
                    .putCustomAttribute("value", value));
            saveEvent(eventId, null);
        } else {
            Map<String, String> param = new HashMap<>();
            param.put("params", value);
            PendingEvent event = new PendingEvent();
            event.eventId = eventId;
            event.setParams(param);
            enqueue(context, event);
        }
    }

    public static void logEventWithKeyValue(Context context, String eventId, String key, String value) {
        Map<String, String> param = new HashMap<>();
        // Wraps the single pair in a map and takes the same path as logEventWithMap.
        param.put(key, value);
        logEventWithMap(context, eventId, param);
    }

    public static void logEventWithMap(Context context, String eventId, Map<String, String> param) {
        if (isSessionAlive()) {
            FlurryAgent.logEvent(eventId, param);
            sendCustomEvent(eventId, param);
            saveEvent(eventId, param);
        } else {
            PendingEvent event = new PendingEvent();
            event.eventId = eventId;
            event.setParams(param);
            enqueue(context, event);
        }
    }

    private static void sendCustomEvent(String eventId, Map<String, String> param) {
        CustomEvent event = new CustomEvent(eventId);
        // A null or empty map gives a plain event with no attributes.
        if (param != null && param.size() > 0) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                event.putCustomAttribute(entry.getKey(),entry.getValue());
            }
        }
        Answers.getInstance().logCustom(event);
    }

    private static void saveEvent(String eventId, Map<String, String> param) {
    }
}
