/*
 * Holds app-wide state, mostly in static fields, behind a constructor that must run first: it sets
 * the static prefs, loads language and locale settings, keeps the tracker and creates the recipe,
 * follow and push stores. The static methods that read prefs depend on that constructor having
 * run, since prefs is null before it. The two HTTP clients are built lazily per instance and
 * routed to a fixed host when the "backend" property is set. getUrlParams and getLinkParams build
 * the session query tail.
 */
package com.garrivia.chineserecipes.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.data.DataSource;
import com.garrivia.chineserecipes.data.PushHistory;
import com.garrivia.chineserecipes.data.RecipeStore;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.util.Locale;

/**
 * The app's shared state: settings, stores, HTTP clients, request parameters and analytics.
 */
public class AppHelper {
    /**
     * Every AppHelper constructor reassigns it, and all the static helpers below read it.
     */
    public static SharedPreferences prefs;
    public static String language = "en";
    public static String country = "";
    public static String phoneLanguage = "";
    public static String eventLabel = "";
    public static String analyticsTracker = "";
    public static String defaultTitle = "";
    public static boolean isPremium = false;
    public static boolean isSubscribed = false;
    public static boolean nativeAdEnabled, nativeAdHomeEnabled, nativeAdCategoryEnabled, nativeAdRecipeEnabled;
    public static boolean exitInterEnabled, popinAdReady;
    public static boolean firstLaunch = true;
    public static boolean offlineMode = false;
    public static boolean signedIn, autoScroll, useCompactToolbar, compactLayout;
    public static int searchTipMode = 0;
    public static int maxHomeItems = 100;
    public static int openCount = 0;
    /**
     * Cycles through 0 to 3 via updateColorIndex.
     */
    private static int colorIndex = 0;
    /**
     * Static, so a constructor given a null tracker keeps the one set earlier.
     */
    private static Tracker tracker;

    public RecipeStore recipeStore;
    public DataSource followStore;
    public PushHistory pushHistory;
    public String popinDeeplink, popinImage, popinPackage, popinText;
    public boolean googleLoggedIn, facebookLoggedIn;
    private final Context context;
    private AsyncHttpClient httpClient;
    private SyncHttpClient secondaryHttpClient;

    public AppHelper(Context context, Tracker tracker) {
        // The application context is kept so this long-lived helper holds no activity.
        this.context = context.getApplicationContext();
        if (tracker != null) {
            AppHelper.tracker = tracker;
        }
        // A MODE_PRIVATE file named after the package; loadSettings reads from it, so it must be
        // opened first.
        prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
        loadSettings();
        recipeStore = new RecipeStore(this.context);
        followStore = new DataSource(this.context);
        pushHistory = new PushHistory(this.context);
    }

    /** Reads the chosen language and the device's country and language. */
    public void loadSettings() {
        language = prefs.getString("lang", "en");
        country = Locale.getDefault().getCountry();
        phoneLanguage = Locale.getDefault().getLanguage();
        openCount = prefs.getInt("openCount", 0);
        defaultTitle = context.getString(R.string.app_name);
    }

    public AsyncHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new AsyncHttpClient() {
                // A handler made off a looper thread (in doInBackground) gets its reply on the pool thread.
                @Override
                protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest request,
                                                    String contentType, ResponseHandlerInterface handler, Context context) {
                    if (handler.getUseSynchronousMode()) {
                        handler.setUsePoolThread(true);
                    }
                    return super.sendRequest(client, httpContext, request, contentType, handler, context);
                }
            };
            // The property is read only now, at creation, so setting or changing "backend" later
            // does not affect this client.
            routeToBackend(httpClient);
        }
        return httpClient;
    }

    /** A synchronous client: its callers run in doInBackground and get the reply on that thread. */
    public AsyncHttpClient getSecondaryHttpClient() {
        if (secondaryHttpClient == null) {
            // SyncHttpClient extends AsyncHttpClient, hence the return type; its requests block
            // the calling thread until the reply is handled.
            secondaryHttpClient = new SyncHttpClient();
            routeToBackend(secondaryHttpClient);
        }
        return secondaryHttpClient;
    }

    /** With the system property "backend" (host:port) set, every request goes to that address, path and query kept. */
    private static void routeToBackend(AsyncHttpClient client) {
        String backend = System.getProperty("backend");
        if (backend == null || backend.isEmpty()) {
            return;
        }
        final HttpHost target = new HttpHost(backend.substring(0, backend.lastIndexOf(':')),
                Integer.parseInt(backend.substring(backend.lastIndexOf(':') + 1)), "http");
        ((DefaultHttpClient) client.getHttpClient()).setRoutePlanner(new HttpRoutePlanner() {
            @Override
            public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext httpContext) {
                // The requested host is ignored, so every request from this client goes to target.
                return new HttpRoute(target);
            }
        });
    }

    /** The session parameters to append after a query: starts with "&". */
    public String getUrlParams() {
        // Stays 0 if the package lookup fails, so the request still carries appversion=0.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With language "en", country "US" and versionCode 12 this gives
        // "&lang=en&country=US&appversion=12"; an empty country still yields "&country=".
        return "&lang=" + Uri.encode(language) + "&country=" + Uri.encode(country) + "&appversion=" + version;
    }

    /** The same parameters to append after a bare path: starts with "?". */
    public String getLinkParams() {
        // Drops the leading "&" and prefixes "?", so the example becomes
        // "?lang=en&country=US&appversion=12".
        return "?" + getUrlParams().substring(1);
    }

    public static void trackEvent(String category, String action, String label, boolean nonInteraction) {
        // Without a tracker the event is dropped silently.
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /** Whether a network is connected; with updateMode the offline mode follows the answer. */
    public static boolean isOnline(Context context, boolean updateMode) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean online = info != null && info.isConnected();
        if (updateMode) {
            // offlineMode changes only when asked, and then it always matches the answer,
            // including going back to false once online.
            offlineMode = !online;
        }
        return online;
    }

    public static void updateColorIndex() {
        // Wraps after 3, so 3 goes back to 0.
        colorIndex = (colorIndex + 1) % 4;
    }

    public static int getColorIndex() {
        return colorIndex;
    }

    public static boolean isPromptDue() {
        // True from 10 on; a missing counter reads as 0 and so is not due. Nothing in this class
        // increments it.
        return prefs.getInt("promptCounter", 0) >= 10;
    }

    public static void resetPromptCounter() {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putInt("promptCounter", 0).apply();
    }

    /** Asks the user to rate the app in the store. */
    public static void showPrompt(final Activity activity) {
        // The Later button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage(R.string.rate_prompt)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        trackEvent("Rating", "rate clicked", country, false);
                        // Catches a failure to start the market link, such as no app handling it,
                        // so the click does not throw.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.later, null).show();
    }

    public static boolean shouldShowTip(String name) {
        // "search" reads the key "showSearchTip", which defaults to true when never stored; an
        // empty name throws at substring.
        return prefs.getBoolean("show" + name.substring(0, 1).toUpperCase() + name.substring(1) + "Tip", true);
    }

    public static void setAdDelays(int network, int offline) {
        // Both delays go into one edit, so they are applied together.
        prefs.edit().putInt("delayNetwork", network).putInt("delayOffline", offline).apply();
    }
}
