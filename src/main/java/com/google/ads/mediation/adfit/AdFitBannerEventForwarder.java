/*
 * Translates AdFit banner events into calls on the mediation banner listener, logging each event
 * first. It holds the listener and the view it was built for. A successful load hands that view to
 * the listener for display. A failure is mapped from the AdFit error code to a mediation error
 * code.
 */
package com.google.ads.mediation.adfit;

import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

public class AdFitBannerEventForwarder implements AdListener {

    private CustomEventBannerListener listener;
    private BannerAdView adView;

    public AdFitBannerEventForwarder(CustomEventBannerListener listener, BannerAdView adView) {
        this.listener = listener;
        this.adView = adView;
    }

    @Override
    public void onAdClicked() {
        ADXLogUtil.logEvent("AdFit", "Banner", "Click");
        // A click is reported as a click and then as the user leaving the app, in that order.
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onAdFailed(int errorCode) {
        ADXLogUtil.logEvent("AdFit", "Banner", "Failure, " + errorCode + (errorCode == 302 ? " (NO FILL)" : ""));
        if (listener != null) {
            // 202 becomes a network error, 301 an invalid request, 302 no fill, and every other
            // code an internal error. For example, 302 is logged as "Failure, 302 (NO FILL)" and
            // reported as ERROR_CODE_NO_FILL.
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
        ADXLogUtil.logEvent("AdFit", "Banner", "Success");
        if (listener != null) {
            // Passes the stored view, so the listener receives the same BannerAdView that
            // AdFitBanner created.
            listener.onAdLoaded(adView);
        }
    }
}
