/*
 * Posts to the main looper, so show returns at once from any thread and the toast appears later.
 */
package com.garrivia.chineserecipes.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a toast on the main thread, from any thread. */
public class ToastUtils {
    public static void show(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used so the posted task keeps no activity alive.
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
