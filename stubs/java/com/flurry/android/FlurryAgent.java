// Stand-in for the Flurry analytics SDK: no analytics service here, so events only go to the log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void logEvent(String eventName) {
        // Only logcat; the SDK would queue the event for upload.
        Log.d("FlurryAgent", eventName);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.d("FlurryAgent", eventName + " " + params);
    }
}
