// Stand-in for the Amplitude analytics SDK client (com.amplitude.api), which the registry does
// not serve. Analytics services are not rebuilt: events are written to the device log only.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AmplitudeClient {

    private static final String TAG = "AmplitudeClient";

    private String mUserId;

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    /**
     * This only writes to the device log, whereas the real client queues the event and uploads it
     * to Amplitude's servers.
     */
    public void logEvent(String eventType, JSONObject eventProperties) {
        Log.d(TAG, "Not sent (no analytics service): " + eventType + " " + eventProperties + " user " + mUserId);
    }
}
