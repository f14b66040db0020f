/*
 * Loads a Cauly banner under the Google mediation custom-event banner contract. requestBannerAd
 * reads an app code from a JSON server parameter and builds native ad info from it. It then starts
 * a data request on a CaulyCustomAd, whose results go to a CaulyBannerEventForwarder that builds
 * the banner view and reports to the mediation listener. The customAd field is the only state.
 * onDestroy just drops that reference, and pause and resume do nothing.
 */
package com.google.ads.mediation.cauly;

import android.content.Context;
import android.os.Bundle;

import com.talralin.util.ADXLogUtil;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyCustomAd;
import com.fsn.cauly.CaulyNativeAdInfoBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.json.JSONObject;

public class CaulyBanner implements CustomEventBanner {

    /**
     * Replaced on each request and set to null in onDestroy.
     */
    private CaulyCustomAd customAd;

    @Override
    public void onDestroy() {
        if (customAd != null) {
            customAd = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener listener,
                                String serverParameter,
                                AdSize size,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtra) {

        ADXLogUtil.logEvent("Cauly", "Banner", "Load");

        String appCode;
        // A server parameter that is not valid JSON or lacks app_code throws here, so the request
        // ends with INVALID_REQUEST before any Cauly object is created.
        try {
            JSONObject jsonObject = new JSONObject(serverParameter);
            appCode = jsonObject.getString("app_code");
        } catch (Exception e) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        CaulyAdInfo adInfo = new CaulyNativeAdInfoBuilder(appCode).build();
        customAd = new CaulyCustomAd(context);
        // The forwarder gets this same customAd so it can later read the fetched ad list, the
        // context for inflating views and the opt-out URL. It is attached before requestAdData so
        // the load result has a receiver.
        customAd.setCustomAdListener(new CaulyBannerEventForwarder(listener, customAd, appCode));
        customAd.setAdInfo(adInfo);

        // The outcome arrives later as onLoadedAd or onFailedAd on the forwarder, not as a return
        // value.
        customAd.requestAdData(4, 1);
    }
}
