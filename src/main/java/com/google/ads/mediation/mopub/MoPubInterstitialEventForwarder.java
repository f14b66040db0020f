/*
 * Relays MoPub interstitial callbacks to a Google mediation interstitial listener, logging each
 * event before reporting it. Load maps to onAdLoaded, any failure to NO_FILL regardless of the
 * MoPub code, and display to onAdOpened. A click becomes a click plus leaving the app, and
 * dismissal becomes onAdClosed. Each listener call is skipped when the listener is null.
 */
package com.google.ads.mediation.mopub;

import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

public class MoPubInterstitialEventForwarder implements com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener {

    private CustomEventInterstitialListener listener;

    public MoPubInterstitialEventForwarder(CustomEventInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInterstitialLoaded(com.mopub.mobileads.MoPubInterstitial interstitial) {
        ADXLogUtil.logEvent("MoPub", "Interstitial", "Success");
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(com.mopub.mobileads.MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // The MoPub error code is kept only in the log; the listener always gets NO_FILL.
        ADXLogUtil.logEvent("MoPub", "Interstitial", "Failure, " + errorCode);
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onInterstitialShown(com.mopub.mobileads.MoPubInterstitial interstitial) {
        // The display event is logged as an impression and reported to mediation as the ad
        // opening.
        ADXLogUtil.logEvent("MoPub", "Interstitial", "Impression");
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onInterstitialClicked(com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Reported as both a click and leaving the app, the same pairing the other forwarders use
        // for clicks.
        ADXLogUtil.logEvent("MoPub", "Interstitial", "Click");
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onInterstitialDismissed(com.mopub.mobileads.MoPubInterstitial interstitial) {
        ADXLogUtil.logEvent("MoPub", "Interstitial", "Closed");
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
