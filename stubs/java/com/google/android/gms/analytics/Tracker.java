// Stand-in for Google Play services Analytics' Tracker: no analytics service here, so hits only go to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Only logcat; the SDK would queue the hit for sending.
        Log.d("Tracker", trackingId + " screen=" + screenName + " " + hit);
    }
}
