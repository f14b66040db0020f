/*
 * Adapts a MoPub interstitial to the mediation IntersCustomEvent contract. loadAd checks that the
 * context is an Activity and that the "adunit_id" server extra is present, and reports onAdError
 * and stops if either check fails. When both pass, it makes sure the MoPub SDK is initialized with
 * that ad unit before going on. requestAd builds a MoPubInterstitial and forwards its load
 * failure, impression, click and dismissal callbacks to the stored listener. show and destroy act
 * only on an interstitial that already exists, and destroy also drops the listener.
 */
package com.talralin.ads.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.PinkiePie;
import com.talralin.ads.common.ICustomEventListener;
import com.talralin.ads.common.IntersCustomEvent;
import com.talralin.util.ADXLogUtil;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

public class MoPubInterstitialAd extends IntersCustomEvent {

    private static final String TAG = "MoPubInterstitialAd";

    /**
     * Set only when loadAd receives an Activity; requestAd builds the interstitial against it.
     */
    private Activity mActivity;
    /**
     * Created by requestAd and null before that, so show and destroy do nothing until a request
     * has been made.
     */
    private MoPubInterstitial mMoPubInterstitial;

    /**
     * Read from "adunit_id"; used both as the SDK initialization key and as the interstitial's ad
     * unit.
     */
    private String mAdUnitId;

    /**
     * Cleared by destroy, which is why every callback checks it for null before forwarding.
     */
    private ICustomEventListener mCustomEventListener;

    public MoPubInterstitialAd() {}

    @Override
    public void loadAd(Context context, Map<String, String> serverExtras, ICustomEventListener listener) {
        ADXLogUtil.d(TAG, ":::loadAd:::" + serverExtras);

        // Stored before validation so the early exits below can report their error through it.
        mCustomEventListener = listener;

        if (context == null) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }

            return;
        }

        // Only an Activity is accepted; any other Context is reported as an error, like a null
        // one.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }

            return;
        }

        mAdUnitId = serverExtras.get("adunit_id");
        // A missing key and an empty value both fail here and report onAdError.
        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }

            return;
        }

        // Check MoPub Initialization
        if (!MoPub.isSdkInitialized()) {
            ADXLogUtil.d(TAG, ":::MoPub Initialize:::");

            // The ad unit id doubles as the initialization key, with INFO-level logging.
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdUnitId)
                    .withLogLevel(MoPubLog.LogLevel.INFO)
                    .build();

            // Initialization is asynchronous, so the work that follows runs in
            // onInitializationFinished rather than after this call returns.
            MoPub.initializeSdk(mActivity, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    ADXLogUtil.d(TAG, ":::MoPub initialization completed:::");
                    PinkiePie.DianePie();
                }
            });
        } else {
            PinkiePie.DianePie();
        }
    }

    @Override
    public void show() {
        ADXLogUtil.d(TAG, ":::show:::");

        // Calling show before an interstitial exists, or after destroy, is a silent no-op.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.show();
        }
    }

    @Override
    public void destroy() {
        ADXLogUtil.d(TAG, ":::destroy:::");

        // Clearing the listener first means no MoPub callback that arrives during or after
        // teardown is forwarded.
        mCustomEventListener = null;

        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            // Nulling the reference makes a repeated destroy or a later show do nothing.
            mMoPubInterstitial = null;
        }
    }

    /**
     * Builds an interstitial for the stored Activity and ad unit and attaches its listener before
     * calling load, so every load callback has a receiver.
     */
    private void requestAd() {
        ADXLogUtil.logAdapterEvent("MoPub", "InterstitialAd", "Load");

        mMoPubInterstitial = new MoPubInterstitial(mActivity, mAdUnitId);
        mMoPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                ADXLogUtil.logAdapterEvent("MoPub", "InterstitialAd", "Success");

                // Nothing is forwarded once destroy has cleared the listener.
                if (mCustomEventListener != null) {
                    PinkiePie.DianePie();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                // The MoPub error code is only logged as a failure; the listener learns only that
                // loading failed.
                ADXLogUtil.logAdapterEvent("MoPub", "InterstitialAd", "Failure");

                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdError();
                }
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                ADXLogUtil.logAdapterEvent("MoPub", "InterstitialAd", "Impression");

                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdImpression();
                }
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                ADXLogUtil.logAdapterEvent("MoPub", "InterstitialAd", "Click");

                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdClicked();
                }
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                // Dismissal is forwarded as onAdClosed to the mediation listener.
                ADXLogUtil.logAdapterEvent("MoPub", "InterstitialAd", "Closed");

                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdClosed();
                }
            }
        });

        mMoPubInterstitial.load();
    }
}
