/*
 * Launches MainActivity in Robolectric against a local backend and acts like a user: it may write
 * returning-user preferences and deliver a push whose notification it taps, then runs a list of
 * taps, typed text, long presses, offline and restart steps. At the end it prints the visible
 * texts, saves a PNG of the window and prints the last toast and the registered ids. settle() runs
 * between steps: it advances the main looper in small steps, draws the window, follows newly
 * started MainActivity instances and hands started GCMIntentService intents to the service. The
 * activity field always holds the latest activity, which screen(), draw() and settle() read.
 */
package com.garrivia.chineserecipes;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.backend.BackendServer;
import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.utils.AppHelper;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric with the backend stand-in running, as a user would see it:
 * prints the screen's visible texts and writes a screenshot. Run through the README's start command.
 * System properties: returning=true (language chosen, onboarding done), deeplink=LINK (a tapped push),
 * push=KEY=VALUE,... (a push delivered, then its notification tapped), taps=TEXT|TEXT (views to tap in turn,
 * by their text or description; >TEXT types TEXT into the text field on screen; @TEXT long-presses it;
 * ~offline cuts the connection; ~restart launches the app again), data=JSON (merged into the stand-in's data), screenshot=PATH.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Reassigned whenever a new MainActivity is built, by a restart step or when settle() follows
     * a start request, so every lookup goes to the current one.
     */
    private MainActivity activity;
    /**
     * Reused across draws while the window keeps its size, so settle() does not allocate a bitmap
     * on each 10 ms round.
     */
    private Bitmap bitmap;

    @Test
    public void start() throws Exception {
        // The backend starts first and its address is published as the backend system property,
        // which push() also reads, before the activity is built.
        BackendServer server = BackendServer.start();
        System.setProperty("backend", server.address());
        // Cleared by the offline step, which stops the server itself, so the finally block stops
        // it only once.
        boolean serving = true;
        try {
            Context context = org.robolectric.RuntimeEnvironment.getApplication();
            // Merged in before any request, so the app's first replies already reflect it; the
            // default {} changes nothing.
            merge(server.data, new JSONObject(System.getProperty("data", "{}")));
            // Written with commit before the activity exists, so its first read sees the
            // returning-user values.
            if (Boolean.getBoolean("returning")) {
                context.getSharedPreferences(context.getPackageName(), 0).edit()
                        .putBoolean("firstrun", false).putString("lang", "en").putBoolean("onboarding", true).commit();
            }
            Intent intent = new Intent(context, MainActivity.class);
            if (System.getProperty("deeplink") != null) {
                intent.putExtra("deeplinkURL", System.getProperty("deeplink"));
            }
            if (System.getProperty("push") != null) {
                // When a notification appears, its tap intent replaces the launch intent entirely,
                // a deeplink extra set above included.
                intent = push(context, System.getProperty("push"), intent);
            }
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            settle();
            String taps = System.getProperty("taps", "");
            // An empty property gives no steps; splitting an empty string would give one empty
            // step.
            for (String text : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                if (text.equals("~offline")) { // the connection goes, and the backend with it
                    // A null active network makes the app see no connection, and stopping the
                    // server makes any request still sent fail.
                    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                    server.stop();
                    serving = false;
                    System.out.println("(offline)");
                    continue;
                }
                if (text.equals("~restart")) { // a new launch of the app; what it stored stays
                    // These static flags outlive the activity within the process, so they are
                    // reset before the new launch; preferences and files stay.
                    AppHelper.firstLaunch = true;
                    HomeFragment.homeDataLoaded = false;
                    activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
                    System.out.println("(restart)");
                    settle();
                    continue;
                }
                if (text.startsWith(">")) { // types into the text field on screen
                    // Only the first shown EditText of the current screen, a dialog included, gets
                    // the text; no key events are sent.
                    TextView field = field(screen());
                    System.out.println(field == null ? "(no text field)" : "(type \"" + text.substring(1) + "\")");
                    if (field != null) {
                        field.setText(text.substring(1));
                    }
                    continue;
                }
                boolean press = text.startsWith("@"); // a long press, also on a card scrolled partly out of sight
                // A long press may match text partly scrolled away (clipped find); a tap needs the
                // text to have some part on screen.
                View view = find(screen(), press ? text.substring(1) : text, press);
                // Climbs from the matched text to the nearest ancestor that takes the click or
                // long click, e.g. a card whose text view has no listener of its own; the climb
                // stops at the root view.
                while (view != null && !(press ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                // The chosen view must still have some part on screen, otherwise nothing is
                // clicked and a message says so.
                view = view != null && view.getGlobalVisibleRect(new android.graphics.Rect()) ? view : null;
                System.out.println(view == null ? "(nothing shows \"" + text + "\")" : (press ? "(long-press \"" : "(tap \"") + text + "\")");
                if (view != null && press) {
                    view.performLongClick();
                } else if (view != null) {
                    view.performClick();
                }
                // Settles after every step, even when nothing was found, so the next step sees a
                // steady screen.
                settle();
            }
            System.out.println("== screen: " + activity.getTitle());
            print(screen());
            // Draws the activity's window only, not a dialog above it, although the printed texts
            // come from screen().
            Bitmap bitmap = draw();
            // Defaults to target/screen.png; PNG is lossless, so the quality of 100 does not
            // change the output.
            String path = System.getProperty("screenshot", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + path);
            System.out.println("== last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + "; ids registered at the backend: " + server.registered);
        } finally {
            // Stops the backend even when a step throws, unless the offline step already stopped
            // it.
            if (serving) {
                server.stop();
            }
        }
    }

    /** Delivers a push as the GCM stand-in does, prints its notification and returns the tap's intent. */
    private static Intent push(Context context, String extras, Intent intent) throws InterruptedException {
        // The action a GCM message arrives with; each KEY=VALUE pair becomes an extra.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String pair : extras.split(",")) {
            receive.putExtra(pair.substring(0, pair.indexOf('=')),
                    pair.substring(pair.indexOf('=') + 1).replace("{base}", "http://" + System.getProperty("backend")));
        }
        // The service is created and its onHandleIntent called directly on this thread instead of
        // being started.
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(receive);
        // About one second of looper time and of real time, for work the service posted or left to
        // other threads, before the notification is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification posted with id 112 is read; without it the app launches with the
        // plain intent.
        Notification shown = shadowOf(manager).getNotification(112);
        if (shown == null) {
            System.out.println("== notification: none");
            return intent;
        }
        // Prints the title, the text, the first action's title when there are actions, and whether
        // a big picture is attached.
        System.out.println("== notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + (shown.actions == null ? "" : " | [" + shown.actions[0].title + "]")
                + (shown.extras.get(Notification.EXTRA_PICTURE) == null ? "" : " | picture") + " (tapped)");
        // The saved intent of the content PendingIntent is what a tap would launch.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    /** Lets replies, tasks and posted work finish. A restarted activity is followed. */
    private void settle() throws InterruptedException {
        // 200 rounds of 10 ms looper time plus a 10 ms real sleep: about 2 s of each, so posted
        // work and replies from background threads can both finish.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            draw(); // drawing runs the views' scroll animations, such as a pager's page change
            // A MainActivity started by the current one, e.g. to relaunch itself, is built and set
            // up so later steps act on it; other started activities are not built.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            // Robolectric does not run started services, so a start of GCMIntentService is printed
            // and passed to onHandleIntent here.
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null && service.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                System.out.println("(GCMIntentService gets " + service.getAction() + " " + service.getExtras() + ")");
                Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(service);
            }
            Thread.sleep(10);
        }
        // A last idle runs whatever is due at the current looper time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, if one shows, else the activity's window. */
    private View screen() {
        // The latest dialog may have been dismissed since, hence the isShowing check before using
        // its window.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private Bitmap draw() {
        View decor = activity.getWindow().getDecorView();
        if (bitmap == null || bitmap.getWidth() != decor.getWidth() || bitmap.getHeight() != decor.getHeight()) {
            // createBitmap rejects a zero size, as before the first layout, so each side is at
            // least 1 pixel.
            bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        // Cleared to transparent so nothing from the previous frame stays where the window draws
        // nothing.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The view showing this text, or described by it (a button without text, such as "Open menu"); clipped: also out of sight. */
    private static View find(View view, String text, boolean clipped) {
        // by its text, or (a button without text, such as the drawer's "Open menu") its content description
        if (view.isShown() && (clipped || view.getGlobalVisibleRect(new android.graphics.Rect())) && (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription())))) {
            // Text is compared trimmed and ignoring case; hidden views never match, and without
            // clipped the view also needs some part on screen.
            return view;
        }
        // Depth-first in child order: a matching parent wins over its children, and the first
        // match found is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clipped);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Puts each value of from into into; where both hold an object, the two are merged in turn. */
    private static void merge(JSONObject into, JSONObject from) throws Exception {
        // Example: into {ads:{a:1,b:2}} and from {ads:{b:3},x:4} give {ads:{a:1,b:3},x:4}; an
        // array or a plain value replaces the old one whole.
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (into.optJSONObject(key) != null && from.optJSONObject(key) != null) {
                merge(into.getJSONObject(key), from.getJSONObject(key));
            } else {
                into.put(key, from.get(key));
            }
        }
    }

    /**
     * Returns the first shown EditText found depth-first, or null when there is none.
     */
    private static TextView field(View view) {
        if (view instanceof android.widget.EditText && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // A hidden or off-screen view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
