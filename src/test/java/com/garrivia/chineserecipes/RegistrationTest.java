/*
 * Checks GCM registration with the app's backend: home registers once, the server records the id,
 * a later start does not register again, and unregistering removes the id and resets every flag.
 * The GCM client starts GCMIntentService with an intent, which the test takes from the
 * application's started services and hands to a new service by hand.
 */
package com.garrivia.chineserecipes;

import android.app.Application;
import android.content.Intent;

import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppHost {
    /** Waits for the intent the GCM stand-in starts for GCMIntentService. */
    private Intent startedService() throws Exception {
        final Application app = (Application) context;
        // Waits up to three seconds for a started service and then takes it; the result is null if
        // none was started.
        settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        }, 3000);
        return shadowOf(app).getNextStartedService();
    }

    private void deliver(Intent intent) {
        // Confirms the intent targets GCMIntentService before running it.
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
    }

    @Test
    public void homeRegistersOnceAndUnregistering() throws Exception {
        returningUser();
        start();
        Intent registration = startedService();
        String id = registration.getStringExtra("registration_id");
        deliver(registration);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your device"));
        assertEquals(1, requests("type=register&regId=" + id));
        assertTrue(server.registered.contains(id));
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
        // Besides the toast and the server's record, both GCMRegistrar and the gcmUpdated
        // preference note the registration.
        assertTrue(AppHelper.prefs.getBoolean("gcmUpdated", false));

        // The next start (a new process) does not register again.
        java.lang.reflect.Field registered = HomeFragment.class.getDeclaredField("gcmRegistered");
        // Clearing the static gcmRegistered flag through reflection makes the next start look like
        // a new process, so registration is skipped only because it was remembered.
        registered.setAccessible(true);
        registered.set(null, false);
        start();
        // No service intent is started and the register count stays at one.
        assertNull(shadowOf((Application) context).peekNextStartedService());
        assertEquals(1, requests("type=register"));

        // Unregistering takes the same path as registering: a service intent, then a backend
        // request, after which the server, GCMRegistrar and gcmUpdated all read false.
        GCMRegistrar.unregister(context);
        deliver(startedService());
        assertEquals(1, requests("type=unregister&regId=" + id));
        assertFalse(server.registered.contains(id));
        assertFalse(GCMRegistrar.isRegisteredOnServer(context));
        assertFalse(AppHelper.prefs.getBoolean("gcmUpdated", true));
    }
}
