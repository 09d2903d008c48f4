// Stand-in for the Google Mobile Ads SDK's NativeAd base type; the stand-in never delivers one.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    /**
     * Unlike the SDK's Image, there is no getDrawable or getScale here.
     */
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
