/*
 * Stand-in for Flurry analytics (its service can't be had here): it logs the events it is given;
 * building the agent starts a session at once.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", eventId);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Log.i("FlurryAgent", eventId + " " + params);
    }

    public static class Builder {
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i("FlurryAgent", "session started");
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
