// Stand-in for the legacy GCM client library's GCMBaseIntentService: no push service here; it dispatches
// the RECEIVE and REGISTRATION intents it is given (GCMRegistrar delivers a locally made id).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMBaseIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * This stub's onHandleIntent never calls this, unlike the library, which asks it whether to
     * retry a failed registration with backoff.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected void onDeletedMessages(Context context, int total) {
        // Nothing by default; subclasses may override.
    }

    /** Public so that a test can hand an intent to the service directly. */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Unlike the library, no wake lock is taken or released around this dispatch.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                int total = 0;
                Object extra = intent.getExtras().get("total_deleted");
                try {
                    total = Integer.parseInt(String.valueOf(extra));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                onDeletedMessages(this, total);
            } else {
                onMessage(this, intent);
            }
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            if (intent.hasExtra("registration_id")) {
                onRegistered(this, intent.getStringExtra("registration_id"));
            } else if (intent.hasExtra("unregistered")) {
                onUnregistered(this, intent.getStringExtra("unregistered"));
            } else if (intent.hasExtra("error")) {
                onError(this, intent.getStringExtra("error"));
            }
        }
    }
}
