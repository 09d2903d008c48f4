// Stand-in for the Google Mobile Ads SDK's AdView: no ad service here, so every request fails with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    /** How often an ad was asked for (none ever fills). */
    public int requestCount;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /**
     * Unlike the SDK, which needs the size and unit id set before loading, neither is checked
     * here; the request is only counted.
     */
    public void loadAd(AdRequest request) {
        requestCount++;
        AdLoader.failNoFill(adListener);
    }

    /** Nothing is loaded, so nothing to pause. */
    public void pause() {
    }

    /** Nothing is loaded, so nothing to release. */
    public void destroy() {
    }
}
