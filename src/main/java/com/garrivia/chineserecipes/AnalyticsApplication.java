/*
 * Configures the shared image loader once per process and lazily creates the single analytics
 * tracker that MainActivity hands to AppHelper.
 */
package com.garrivia.chineserecipes;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/** The application: sets up the image loader and holds the analytics tracker. */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.imageDownloader(new BaseImageDownloader(this) {
            // With the "backend" setting, images come from that address too, path and query kept.
            @Override
            protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                String backend = System.getProperty("backend");
                if (backend != null && !backend.isEmpty()) {
                    Uri uri = Uri.parse(url);
                    url = "http://" + backend + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
                }
                return super.createConnection(url, extra);
            }
        });
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * synchronized so two first callers cannot each create a tracker; every later call returns the
     * same one.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
