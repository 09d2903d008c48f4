/*
 * Base class for Robolectric tests of the whole app. Before each test it starts a local
 * BackendServer, points the "backend" property at it so AppHelper's HTTP clients route there, and
 * resets static app state that would otherwise survive between tests. start builds MainActivity
 * and settles. settleUntil advances the main looper in 10 ms steps, follows a restarted
 * MainActivity and draws the window. tap, tapAndSee, texts and find work on the top dialog or else
 * the activity window, and requests counts the queries the server received; returningUser writes
 * at once, so calling it before start has its values in place at creation.
 */
package com.garrivia.chineserecipes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.backend.BackendServer;
import com.garrivia.chineserecipes.categories.HomeFragment;
import com.garrivia.chineserecipes.utils.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the backend stand-in, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppHost {
    protected BackendServer server;
    protected MainActivity activity;
    protected Context context;
    private Bitmap bitmap;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        // Set before start, because the clients read the property when they are created.
        System.setProperty("backend", server.address());
        context = RuntimeEnvironment.getApplication();
        // Static fields keep their values between tests in the same process, so each is reset
        // here.
        AppHelper.firstLaunch = true;
        AppHelper.isPremium = false;
        AppHelper.offlineMode = false;
        AppHelper.signedIn = false;
        AppHelper.nativeAdHomeEnabled = false;
        HomeFragment.homeDataLoaded = false;
        HomeFragment.articles = null;
        // The field is looked up by name and made accessible, then set with a null target because
        // it is static.
        java.lang.reflect.Field registered = HomeFragment.class.getDeclaredField("gcmRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Language chosen and onboarding done. */
    protected void returningUser() {
        // Mode 0 is MODE_PRIVATE, the same file AppHelper opens; commit writes synchronously, so
        // the values are stored before it returns.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("firstrun", false)
                .putString("lang", "en").putBoolean("onboarding", true).commit();
    }

    protected MainActivity start() throws Exception {
        return start(new Intent(context, MainActivity.class));
    }

    protected MainActivity start(Intent intent) throws Exception {
        // setup runs the create, start, resume and visible steps before the first settle.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs posted work, replies and timers for a while; a restarted MainActivity is followed. */
    protected void settle() throws Exception {
        settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Never true, so settle always runs the full 1500 ms: 150 steps of 10 ms.
                return false;
            }
        }, 1500);
    }

    protected boolean settleUntil(Callable<Boolean> condition, long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 10) {
            // Looper time advances 10 ms per step, so queued work and delayed posts that fall due
            // in it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Taking the next started intent consumes it; only a MainActivity restart is built,
            // and the previous activity is left as it is.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            draw();
            if (condition.call()) {
                return true;
            }
            // A real sleep gives background HTTP threads time to reply between steps.
            Thread.sleep(5);
        }
        return false;
    }

    /** Drawing runs the views' scroll animations, such as a pager's page change. */
    private void draw() {
        View decor = activity.getWindow().getDecorView();
        if (bitmap == null || bitmap.getWidth() != decor.getWidth() || bitmap.getHeight() != decor.getHeight()) {
            // Rebuilt only when the window size changes; the minimum of 1 avoids a zero size,
            // which createBitmap rejects.
            bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(bitmap));
    }

    protected void offline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The dialog on top, if one shows, else the activity's window. */
    protected View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A shown dialog takes precedence over the activity, so taps and texts reach it first.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Taps the view that shows this text on screen (or its clickable parent), then settles. */
    protected void tap(String text) throws Exception {
        press(text);
        settle();
    }

    /** Taps, and tells whether this text shows before the screen settles (a short message may go again). */
    protected boolean tapAndSee(String text, final String expected) throws Exception {
        press(text);
        boolean seen = settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts().contains(expected);
            }
        }, 1500);
        // Settles fully either way, so the next step starts from a quiet screen.
        settle();
        return seen;
    }

    private void press(String text) {
        View view = find(screen(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in: " + texts());
        }
        // Climbs to the nearest clickable ancestor; if none is clickable, the root receives the
        // click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected View find(View view, String text) {
        // A match must be shown, have a visible area and equal the text after trimming, ignoring
        // case; the first match in depth-first order wins, a parent before its children.
        if (view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()) && view instanceof TextView
                && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts on screen, one a line. */
    protected String texts() {
        StringBuilder out = new StringBuilder();
        collect(screen(), out);
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        // A hidden or fully clipped view drops its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Requests the backend stand-in received whose query contains this text. */
    protected int requests(String text) {
        int count = 0;
        // Counts every received query that contains the text, holding the list's lock while
        // iterating.
        synchronized (server.requests) {
            for (String request : server.requests) {
                if (request.contains(text)) {
                    count++;
                }
            }
        }
        return count;
    }
}
