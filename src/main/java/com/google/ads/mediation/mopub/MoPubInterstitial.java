/*
 * Loads a MoPub interstitial under the Google mediation custom-event interstitial contract.
 * requestInterstitialAd reads an ad unit id from JSON and, when needed, starts SDK initialization
 * that sets GDPR-based consent. It then requires an Activity context to create the MoPub
 * interstitial, attach a MoPubInterstitialEventForwarder and call load. showInterstitial acts only
 * on a ready ad, and onDestroy destroys the ad and drops it.
 */
package com.google.ads.mediation.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.PinkiePie;
import com.talralin.gdpr.ADXGDPR;
import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;

import org.json.JSONObject;

public class MoPubInterstitial implements CustomEventInterstitial {

    /**
     * Fully qualified because this class has the same simple name. Null until a request passes the
     * Activity check, and null again after onDestroy.
     */
    private com.mopub.mobileads.MoPubInterstitial moPubInterstitial;

    @Override
    public void onDestroy() {
        if (moPubInterstitial != null) {
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestInterstitialAd(final Context context,
                                      CustomEventInterstitialListener listener,
                                      String serverParameter,
                                      MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtra) {

        ADXLogUtil.logEvent("MoPub", "Interstitial", "Load");

        String adunitId;
        // A parameter that is not JSON or lacks adunit_id fails with INVALID_REQUEST before SDK
        // setup.
        try {
            JSONObject jsonObject = new JSONObject(serverParameter);
            adunitId = jsonObject.getString("adunit_id");
        } catch (Exception e) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        try {
            // Skipped once the SDK reports itself initialized, and any exception from it is
            // swallowed so the request continues.
            if (!MoPub.isSdkInitialized()) {
                MoPub.initializeSdk(context, new SdkConfiguration.Builder(adunitId).build(), new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {

                        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

                        // Only the Denied result, matched by enum ordinal, revokes consent; any
                        // other result grants it.
                        if (ADXGDPR.getResultGDPR(context) == ADXGDPR.ADXConsentState.ADXConsentStateDenied.ordinal()) {
                            personalInfoManager.revokeConsent();
                        } else {
                            personalInfoManager.grantConsent();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }

        // Checked after SDK setup has been started. A non-Activity context still triggers
        // initialization, but then the request fails with INVALID_REQUEST and no interstitial is
        // created.
        if (!(context instanceof Activity)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        moPubInterstitial = new com.mopub.mobileads.MoPubInterstitial((Activity) context, adunitId);
        moPubInterstitial.setInterstitialAdListener(new MoPubInterstitialEventForwarder(listener));
        // The result arrives as onInterstitialLoaded or onInterstitialFailed on the forwarder.
        moPubInterstitial.load();

    }

    @Override
    public void showInterstitial() {
        // Does nothing when nothing was requested, after onDestroy, or while isReady is false.
        if (moPubInterstitial != null && moPubInterstitial.isReady()) {
            PinkiePie.DianePieNull();
        }
    }
}
