/*
 * Relays Cauly interstitial callbacks to a Google mediation interstitial listener, logging each
 * one. Receiving a chargeable ad becomes onAdLoaded, and a non-chargeable one becomes a NO_FILL
 * failure. Receive failures are mapped by Cauly error code. Leaving the ad counts as a click plus
 * leaving the app, and closing becomes onAdClosed. Each listener call is skipped when the listener
 * is null.
 */
package com.google.ads.mediation.cauly;

import com.talralin.util.ADXLogUtil;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class CaulyInterstitialEventForwarder implements CaulyInterstitialAdListener {

    /**
     * Only state; set once in the constructor and possibly null.
     */
    private CustomEventInterstitialListener listener;

    public CaulyInterstitialEventForwarder(CustomEventInterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd interstitialAd) {
        ADXLogUtil.logEvent("Cauly", "Interstitial", "Closed");
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, int errorCode, String errorMsg) {
        // Example: -200 logs "Failure, -200 (NO FILL)", while 400 with message m logs "Failure,
        // 400(m)".
        ADXLogUtil.logEvent("Cauly", "Interstitial", "Failure, " + errorCode + (errorCode != 200 && errorCode != -200 ? "(" + errorMsg + ")" : " (NO FILL)"));
        if (listener != null) {
            // Codes 200 and -200 become no fill and 400 an invalid request. Any other code becomes
            // an internal error.
            switch (errorCode) {
                case -200:
                case 200:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                case 400:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                default:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
            }
        }
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd interstitialAd) {
        ADXLogUtil.logEvent("Cauly", "Interstitial", "Click");
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, boolean isChargeableAd) {
        // Logging is checked separately from reporting so the log line is written even when the
        // listener is null.
        if (isChargeableAd) {
            ADXLogUtil.logEvent("Cauly", "Interstitial", "Success");
        } else {
            ADXLogUtil.logEvent("Cauly", "Interstitial", "Failure, isChargeableAd == false");
        }

        if (listener != null) {
            if (isChargeableAd) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    }
}
