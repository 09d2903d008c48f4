/*
 * Feeds push messages to GCMIntentService as RECEIVE intents and checks what follows: the
 * notification posted, pages and recipes saved to RecipeStore, alarms set, history kept, and the
 * screen opened when the notification is tapped. push calls onHandleIntent directly on the test
 * thread. deliver instead runs the service through a normal start and self-stop, so late replies
 * meet a service that is already gone. Saving finishes after the handler returns, so tests poll
 * the store with waitFor, which runs the main looper until the condition holds. Request counts on
 * the server show what was fetched and what was not.
 */
package com.garrivia.chineserecipes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.data.PushHistory;
import com.garrivia.chineserecipes.data.RecipeStore;
import com.garrivia.chineserecipes.models.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes delivered as the GCM client stand-in delivers them, then the notification tapped. */
public class PushTest extends AppHost {
    /** A RECEIVE intent with the push's extras, all strings, handed to a new GCMIntentService. */
    private void push(String... extras) {
        // The action is the one the GCM client library uses to hand over a received message.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments alternate key and value, so their count must be even.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        // The handler runs synchronously here, which is why tests read shown() right after push
        // returns.
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
    }

    /**
     * Runs a push as Android runs an IntentService: on the service's own thread, destroyed once it
     * has stopped itself. Replies are held for up to a second, so a service that did not wait for
     * its reply is gone when it comes.
     */
    private void deliver(String... extras) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        // The intent is given to the controller so that startCommand delivers it the way Android
        // would.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create();
        synchronized (server) {
            // The first wait, up to 100 rounds of 10 ms, runs while the server object is locked;
            // the held replies described above rest on that lock.
            service.startCommand(0, 1);
            for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++)
                Thread.sleep(10);
        }
        // With the lock released, the loop waits up to about three more seconds for the service to
        // stop itself.
        for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++)
            Thread.sleep(10);
        // The service is destroyed even if it never stopped itself within the waits.
        service.destroy();
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification shown() {
        // Every post in these tests except the scheduled one uses id 112, so each notify replaces
        // the last and this returns the latest.
        return shadowOf(manager()).getNotification(112);
    }

    private String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Runs posted replies until the condition holds (AppHost's settle needs an activity). */
    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of 10 ms each, about three seconds; each round idles the main looper so
        // posted replies run. The final call's result is returned, so a timeout yields false.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.call();
    }

    @Test
    public void deeplinkPushPostsNotificationAndSavesPageOffline() throws Exception {
        push("deeplink", "recipes.example/recipecategory/noodles", "category_display", "Noodle night",
                "message", "Try Dan Dan Noodles", "calltoaction", "Cook now",
                "imgURL", "http://" + server.address() + "/img/push.png");
        Notification n = shown();
        assertEquals("Noodle night", text(n, Notification.EXTRA_TITLE));
        assertEquals("Try Dan Dan Noodles", text(n, Notification.EXTRA_TEXT));
        assertEquals("Cook now", n.actions[0].title.toString());
        // A picture extra means the pushed image was downloaded and shown, and the request count
        // confirms the fetch.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
        assertTrue(requests("/img/push.png") > 0);
        // A new RecipeStore reads the same storage the service wrote to.
        final RecipeStore store = new RecipeStore(context);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.hasPage("noodles");
            }
        }));
        assertTrue(store.getPage("noodles").getRecipeData().contains("Dan Dan Noodles"));

        // A page already saved is not fetched again; a recipe link saves the recipe.
        push("deeplink", "recipes.example/recipecategory/noodles", "message", "Noodles again");
        push("deeplink", "recipes.example/recipe/1013", "message", "Fried rice tonight");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.getRecipe("1013") != null;
            }
        }));
        // All three pushes made only one category request, because the second noodles push found
        // its page already stored.
        assertEquals(1, requests("type=category"));
    }

    @Test
    public void chatAndOldStylePushesFollowTheirRules() throws Exception {
        // A chat push uses price as its text, and its content intent carries the feedback deep
        // link.
        push("chat", "1", "price", "How was the soup?");
        assertEquals("How was the soup?", text(shown(), Notification.EXTRA_TEXT));
        assertEquals("recipes.example/feedback", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("deeplinkURL"));
        assertEquals(Notification.DEFAULT_ALL, shown().defaults);

        // An old-style push builds its deep link from the category extra; priority 0 leaves
        // defaults at 0 and sets the vibration pattern checked below.
        push("price", "Old style", "category", "soups", "category_display", "Soups", "priority", "0");
        assertEquals("Soups", text(shown(), Notification.EXTRA_TITLE));
        assertEquals("recipes.example/recipecategory/soups", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("deeplinkURL"));
        assertEquals(0, shown().defaults);
        assertArrayEquals(new long[]{1, 100, 1000}, shown().vibrate);

        // Clearing all notifications first makes sure the null that follows comes from this push.
        manager().cancelAll();
        push("price", "Old style without a category", "category_display", "None");
        assertNull(shown());
    }

    @Test
    public void maxversionBelowTheVersionCodeDropsThePush() throws Exception {
        // maxversion 0 is below the version code, so this push and the home update are dropped;
        // maxversion 1 lets the third push through.
        push("deeplink", "recipes.example/recipe/1001", "message", "Dropped", "maxversion", "0");
        push("updatehomepage", "1", "maxversion", "0");
        assertNull(shown());
        push("deeplink", "recipes.example/recipe/1001", "message", "Shown", "maxversion", "1");
        assertEquals("Shown", text(shown(), Notification.EXTRA_TEXT));
        // The dropped home update never requested the home page.
        assertEquals(0, requests("page=home"));
    }

    @Test
    public void repeatsAndPushesSwitchedOffPostNothingAndHistoryIsPruned() throws Exception {
        PushHistory history = new PushHistory(context);
        // Sixty earlier entries fill the history, so the next add shows pruning: old 10 is gone
        // while old 59 stays.
        for (int i = 0; i < 60; i++)
            history.add("old " + i, "");
        push("deeplink", "recipes.example/recipe/1001", "category_display", "First", "message", "Dumplings!");
        manager().cancelAll();
        // The message repeats the first push's text, so nothing is posted even though the link and
        // title differ.
        push("deeplink", "recipes.example/recipe/1002", "category_display", "Second", "message", "Dumplings!");
        assertNull(shown());
        assertTrue(history.contains("Dumplings!"));
        assertFalse(history.contains("old 10"));
        assertTrue(history.contains("old 59"));

        // push_toggle set to false in the package's shared preferences switches pushes off.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("push_toggle", false).commit();
        push("deeplink", "recipes.example/recipe/1003", "category_display", "Third", "message", "Switched off");
        assertNull(shown());
    }

    @Test
    public void scheduledPushWaitsForItsAlarmAndAPastTimePostsNothing() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A schedule of 1 is long past, so nothing is posted and no alarm is set.
        push("deeplink", "recipes.example/recipe/1001", "message", "Too late", "schedule", "1");
        assertNull(shown());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // One hour ahead, in milliseconds.
        long at = System.currentTimeMillis() + 3600000;
        push("deeplink", "recipes.example/recipe/1004", "message", "Dinner at eight", "schedule", String.valueOf(at));
        assertNull(shown());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);
        // Firing the alarm's PendingIntent and idling the looper runs the delayed push, which
        // posts under id 107 rather than 112.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(manager()).getNotification(107);
        assertEquals("Dinner at eight", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void updatehomepageSavesHomeCategoriesAndMissingRecipes() throws Exception {
        final RecipeStore store = new RecipeStore(context);
        // updatehomepage stores the home page, its categories and any missing recipes; recipe 1014
        // showing up means the whole chain has finished.
        push("updatehomepage", "1");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.getRecipe("1014") != null;
            }
        }));
        assertEquals("7", store.getHomeVersion("en"));
        ArrayList<Category> categories = store.getCategories(new ArrayList<String>(Arrays.asList("dumplings", "rice")));
        assertEquals("Pork and Chive Dumplings", categories.get(0).getRecipes().get(0).getName());
        assertEquals(2, categories.get(1).getRecipes().size());
        // All missing recipes arrive through a single batched request.
        assertEquals(1, requests("type=recipes"));
    }

    @Test
    public void killswitchWipesTheStoreBeforeRefetching() throws Exception {
        final RecipeStore store = new RecipeStore(context);
        push("updatehomepage", "1");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.getRecipe("1014") != null;
            }
        }));
        // A page saved by hand that the server does not serve, so the wipe can be seen.
        Category stale = new Category();
        stale.setUrl("stale");
        store.saveCategoryPage(stale, "category", "en", 0);

        // deliver runs the service as a device would, and the stale page is already gone when it
        // returns.
        deliver("killswitch", "1");
        assertFalse(store.hasPage("stale"));
        // The refetch after the wipe repeats the recipe request, so two are expected in total.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests("type=recipes") == 2 && store.getRecipe("1014") != null;
            }
        }));
        assertEquals("7", store.getHomeVersion("en"));
        assertEquals(2, requests("page=home"));
        // No request, before or after the wipe, carried an hversion parameter.
        assertEquals(0, requests("hversion="));
    }

    @Test
    public void tappingTheNotificationOpensItsLinkOnceHomeShows() throws Exception {
        returningUser();
        push("deeplink", "recipes.example/recipe/1004", "category_display", "Noodles", "message", "Spicy tonight");
        // The notification's saved intent is started the way a tap starts it.
        start(shadowOf(shown().contentIntent).getSavedIntent());
        assertTrue(current() instanceof RecipeDetailFragment);
        assertTrue(texts(), texts().contains("Dan Dan Noodles"));
        activity.onBackPressed();
        settle();
        // Back leaves the detail for the home page, where the Dumplings category is listed.
        assertTrue(texts(), texts().contains("Dumplings"));
    }

    @Test
    public void aLinkTappedAsTheScreenGoesOffOpensOnReturn() throws Exception {
        returningUser();
        Intent tap = new Intent(context, MainActivity.class).putExtra("deeplinkURL", "recipes.example/recipe/1004");
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class, tap);
        // Pausing the main looper holds posted work, so the activity goes from create to stop,
        // saving its state, before anything it posted runs.
        shadowOf(Looper.getMainLooper()).pause(); // launched and stopped before its posted work runs
        launch.create().start().postCreate(null).resume().pause().stop().saveInstanceState(new Bundle());
        // The held work runs now, while the activity is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        // After restart and resume, the link given at launch must still open.
        activity = launch.restart().resume().visible().get();
        settle();
        assertTrue(current() instanceof RecipeDetailFragment);
    }
}
