// Stand-in for Google Play services Analytics' Logger: keeps the level; nothing is sent anywhere.
package com.google.android.gms.analytics;

public final class Logger {
    private int logLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        // Stored but never read.
        logLevel = level;
    }
}
