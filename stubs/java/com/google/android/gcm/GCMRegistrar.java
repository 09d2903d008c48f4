// Stand-in for the legacy GCM client library's GCMRegistrar: no push service here, so register() makes
// a local id, keeps it in SharedPreferences "gcm_standin" and delivers it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
    }

    private static void deliver(Context context, String extra, String id) {
        context.startService(new Intent(ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService")
                .putExtra(extra, id));
    }

    /** No device check here. */
    public static void checkDevice(Context context) {
    }

    /** No manifest check here. */
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void register(Context context, String... senderIds) {
        // The id is made and stored at once, so getRegistrationId returns it before delivery; the
        // library stores it only after GCM answers through the service.
        String id = "local-" + UUID.randomUUID();
        prefs(context).edit().putString("registration_id", id).apply();
        deliver(context, "registration_id", id);
    }

    public static void unregister(Context context) {
        String id = getRegistrationId(context);
        prefs(context).edit().remove("registration_id").putBoolean("on_server", false).apply();
        deliver(context, "unregistered", id);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("on_server", false);
    }

    public static void setRegisteredOnServer(Context context, boolean registered) {
        prefs(context).edit().putBoolean("on_server", registered).apply();
    }

    /** Nothing is bound here, so nothing to release. */
    public static void onDestroy(Context context) {
    }
}
