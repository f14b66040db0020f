/*
 * Serves AdFit banner ads through the custom-event banner interface. requestBannerAd reads the
 * client id from JSON server parameters and builds a BannerAdView. It attaches an
 * AdFitBannerEventForwarder, which reports load, failure and click results back to the mediation
 * listener. The lifecycle methods pass pause, resume and destroy on to that same view.
 */
package com.google.ads.mediation.adfit;

import android.content.Context;
import android.os.Bundle;

import com.PinkiePie;
import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import org.json.JSONObject;

public class AdFitBanner implements CustomEventBanner {

    /**
     * Null until requestBannerAd has parsed its parameters, and reset to null by onDestroy, so the
     * lifecycle methods check it before use.
     */
    private BannerAdView adView;

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            // Clearing the field turns later onPause or onResume calls into no-ops rather than
            // calls on a destroyed view.
            adView = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        ADXLogUtil.logEvent("AdFit", "Banner", "Load");

        // Parse the parameters
        String clientId;
        try {
            JSONObject jsonParams = new JSONObject(serverParameter);
            clientId = jsonParams.getString("app_code");
        } catch (Exception e) {
            // Any parse problem, such as a null or malformed string or a missing app_code key,
            // ends the request here before a view is created.
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        adView = new BannerAdView(context);
        adView.setClientId(clientId);
        // The forwarder keeps the view so it can hand it to the listener when the ad loads.
        adView.setAdListener(new AdFitBannerEventForwarder(listener, adView));
        PinkiePie.DianePie();
    }
}
