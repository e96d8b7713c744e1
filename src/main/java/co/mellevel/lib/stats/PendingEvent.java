/*
 * Holds one analytics event as an id, a name and its parameters as a JSON string, so it can be
 * kept and replayed later; dispatch rebuilds the parameters and sends the event to both Flurry and
 * Answers.
 */
package co.mellevel.lib.stats;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event kept until a session is alive; its parameters are stored as JSON.
 */
class PendingEvent {
    int id;
    String eventId;
    String eventValue;

    void setParams(Map<String, String> params) {
        // Null params are stored as null, which getParams turns back into an empty map.
        eventValue = params == null ? null : new JSONObject(params).toString();
    }

    Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (eventValue == null) {
            return params;
        }
        try {
            JSONObject json = new JSONObject(eventValue);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    void dispatch(Context context) {
        Map<String, String> params = getParams();
        CustomEvent event = new CustomEvent(eventId);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            event.putCustomAttribute(entry.getKey(), entry.getValue());
        }
        // Flurry gets the plain event when there are no parameters; Answers gets the event in both
        // cases.
        if (params.isEmpty()) {
            FlurryAgent.logEvent(eventId);
        } else {
            FlurryAgent.logEvent(eventId, params);
        }
        Answers.getInstance().logCustom(event);
    }
}
