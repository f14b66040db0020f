/*
 * Loads a Cauly interstitial under the Google mediation custom-event interstitial contract.
 * requestInterstitialAd reads an app code from a JSON server parameter, builds ad info and creates
 * a CaulyInterstitialAd. It attaches a CaulyInterstitialEventForwarder that relays the ad's events
 * to the listener. showInterstitial acts only while the ad reports canShow, and onDestroy cancels
 * the ad and drops it.
 */
package com.google.ads.mediation.cauly;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.PinkiePie;
import com.talralin.util.ADXLogUtil;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.json.JSONObject;

public class CaulyInterstitial implements CustomEventInterstitial {

    /**
     * Null before the first successful parse and after onDestroy. showInterstitial checks for
     * both.
     */
    private CaulyInterstitialAd interstitialAd;

    @Override
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.cancel();
            interstitialAd = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestInterstitialAd(Context context,
                                      CustomEventInterstitialListener listener,
                                      String serverParameter,
                                      MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtra) {

        ADXLogUtil.logEvent("Cauly", "Interstitial", "Load");

        String appCode;
        // A parameter that is not JSON or has no app_code fails with INVALID_REQUEST before any ad
        // object exists.
        try {
            JSONObject jsonObject = new JSONObject(serverParameter);
            appCode = jsonObject.getString("app_code");
        } catch (Exception e) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        CaulyAdInfo adInfo = new CaulyAdInfoBuilder(appCode).build();
        interstitialAd = new CaulyInterstitialAd();
        interstitialAd.setAdInfo(adInfo);

        // Attached right after the ad info is set, so the receive or failure callback reaches the
        // mediation listener.
        interstitialAd.setInterstialAdListener(new CaulyInterstitialEventForwarder(listener));
        // Requires an Activity context: any other Context makes this cast throw, and nothing here
        // catches it.
        Activity activity = (Activity) context;
        PinkiePie.DianePie();
    }

    @Override
    public void showInterstitial() {
        // Does nothing if no ad was requested, after onDestroy, or while canShow is false.
        if (interstitialAd != null && interstitialAd.canShow()) {
            PinkiePie.DianePie();
        }
    }
}
