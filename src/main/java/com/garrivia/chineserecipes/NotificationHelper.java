/*
 * Keeps at most one partial wake lock at a time, in a static field shared by all callers.
 */
package com.garrivia.chineserecipes;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the device awake while a push message is handled. */
public class NotificationHelper {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // Releasing first keeps a second acquire from leaking the earlier lock.
        release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chineserecipes:push");
        // The lock times out after 10000 ms even if release is never called. release checks isHeld
        // because the timeout may already have freed it.
        wakeLock.acquire(10000);
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
