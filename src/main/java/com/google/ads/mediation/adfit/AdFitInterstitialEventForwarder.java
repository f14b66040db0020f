/*
 * Bridges AdFit events for an interstitial to both the mediation interstitial listener and the
 * dialog that shows the ad. Load results set the dialog's ready flag before the listener is told.
 * The opened and closed callbacks come from the dialog's own show and dismiss events, not from
 * AdFit.
 */
package com.google.ads.mediation.adfit;

import android.content.DialogInterface;

import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

public class AdFitInterstitialEventForwarder implements AdListener {

    private CustomEventInterstitialListener listener;
    private AdFitInterstitial.AdFitInterstitialDialog dialog;

    public AdFitInterstitialEventForwarder(CustomEventInterstitialListener listener, BannerAdView adView, AdFitInterstitial.AdFitInterstitialDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
        // Registering here ties onAdOpened and onAdClosed to the dialog actually appearing and
        // going away.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ADXLogUtil.logEvent("AdFit", "Interstitial", "Impression");
                AdFitInterstitialEventForwarder.this.listener.onAdOpened();
            }
        });
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ADXLogUtil.logEvent("AdFit", "Interstitial", "Closed");
                AdFitInterstitialEventForwarder.this.listener.onAdClosed();
            }
        });
    }

    @Override
    public void onAdClicked() {
        ADXLogUtil.logEvent("AdFit", "Interstitial", "Click");
        if (listener != null) {
            listener.onAdClicked();
            // A click is reported as a click and then as the user leaving the app.
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onAdFailed(int errorCode) {
        ADXLogUtil.logEvent("AdFit", "Interstitial", "Failure, " + errorCode + (errorCode == 302 ? " (NO FILL)" : ""));
        if (dialog != null) {
            // Clearing ready keeps showInterstitial from opening a dialog after a failed load.
            dialog.setReady(false);
        }

        if (listener != null) {
            // Same mapping as the banner forwarder: 202 becomes a network error, 301 an invalid
            // request, 302 no fill, and anything else an internal error.
            switch (errorCode) {
                case 202:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                case 301:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                case 302:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                default:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
            }
        }
    }

    @Override
    public void onAdLoaded() {
        ADXLogUtil.logEvent("AdFit", "Interstitial", "Success");
        if (dialog != null) {
            // Set before notifying the listener, so a showInterstitial call made from inside
            // onAdLoaded already finds the dialog ready.
            dialog.setReady(true);
        }

        if (listener != null) {
            listener.onAdLoaded();
        }
    }
}
