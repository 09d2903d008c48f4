/*
 * Takes a broadcast whose extras carry a finished Notification and its id, and posts that
 * notification.
 */
package com.garrivia.chineserecipes;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Posts the scheduled notification that the alarm's intent carries. */
public class NotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An intent without an id posts under 0, so such notifications replace one another. An
            // intent without a notification does nothing.
            manager.notify(intent.getIntExtra("notification-id", 0), notification);
        }
    }
}
