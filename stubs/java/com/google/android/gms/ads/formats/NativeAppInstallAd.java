// Stand-in for the Google Mobile Ads SDK's app-install native ad; the stand-in never delivers one.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public abstract class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract CharSequence getPrice();

    public abstract CharSequence getBody();

    public abstract CharSequence getStore();

    public abstract NativeAd.Image getIcon();

    public abstract VideoController getVideoController();
}
