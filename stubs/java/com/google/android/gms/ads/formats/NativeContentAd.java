// Stand-in for the Google Mobile Ads SDK's content native ad; the stand-in never delivers one.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
