// Stand-in for Google Mobile Ads, which no registry here serves: a loaded native ad and its
// assets. No ad is ever loaded here (every load fails with no fill), so nothing makes one.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public abstract void destroy();
}
