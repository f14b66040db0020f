/*
 * Loads a MoPub banner under the Google mediation custom-event banner contract. requestBannerAd
 * reads an ad unit id from a JSON server parameter and starts MoPub SDK initialization if the SDK
 * is not yet initialized. It then creates a MoPubView for that unit whose events pass through a
 * MoPubBannerEventForwarder, which hands the view itself to the listener on success. When
 * initialization finishes, the stored GDPR result decides whether personal-data consent is granted
 * or revoked. onDestroy destroys the view and drops it.
 */
package com.google.ads.mediation.mopub;

import android.content.Context;
import android.os.Bundle;

import com.PinkiePie;
import com.talralin.gdpr.ADXGDPR;
import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

public class MoPubBanner implements CustomEventBanner {

    /**
     * Created on each request; null before the first request and after onDestroy.
     */
    private MoPubView moPubView;

    @Override
    public void onDestroy() {
        if (moPubView != null) {
            moPubView.destroy();
            moPubView = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(final Context context,
                                CustomEventBannerListener listener,
                                String serverParameter,
                                AdSize size,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtra) {

        ADXLogUtil.logEvent("MoPub", "Banner", "Load");

        String adunitId;
        // A parameter that is not JSON or lacks adunit_id fails with INVALID_REQUEST before the
        // SDK or any view is touched.
        try {
            JSONObject jsonObject = new JSONObject(serverParameter);
            adunitId = jsonObject.getString("adunit_id");
        } catch (Exception e) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        try {
            // Later requests skip this once the SDK reports itself initialized. The view below is
            // created right away, without waiting for the initialization callback.
            if (!MoPub.isSdkInitialized()) {
                MoPub.initializeSdk(context, new SdkConfiguration.Builder(adunitId).build(), new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {

                        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

                        // Compared against the enum ordinal, so the order of ADXConsentState
                        // constants matters. Only the Denied result revokes consent, and any other
                        // result grants it.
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

        moPubView = new MoPubView(context);
        moPubView.setAdUnitId(adunitId);

        // The forwarder receives the listener, so loaded, failed and clicked events from this view
        // reach mediation.
        moPubView.setBannerAdListener(new MoPubBannerEventForwarder(listener));
        PinkiePie.DianePie();
    }
}
