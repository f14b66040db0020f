/*
 * Adapts AdFit native ads to the native custom-event API. loadNativeAd reads "app_code" and an
 * optional "test_mode" flag from the server extras. An empty app code fails at once; otherwise it
 * builds an AdFitNativeAdService holding an AdFit loader and a request that puts the info icon at
 * the top right and turns video autoplay off. The load listener in the service keeps the binder
 * from a successful load and hands the service itself to the listener, and the renderer later
 * reads that binder to bind views. destroy unbinds and drops it.
 */
package com.talralin.ads.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.PinkiePie;
import com.talralin.ads.nativeads.BaseNativeAd;
import com.talralin.ads.nativeads.adapter.NativeCustomEvent;
import com.talralin.util.ADXLogUtil;
import com.kakao.adfit.ads.na.AdFitAdInfoIconPosition;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLoader;
import com.kakao.adfit.ads.na.AdFitNativeAdRequest;
import com.kakao.adfit.ads.na.AdFitVideoAutoPlayPolicy;

import java.util.Map;

public class AdFitNativeAd extends NativeCustomEvent {

    private String TAG = AdFitNativeAd.class.getSimpleName();

    @Override
    protected void loadNativeAd(@NonNull Context context, @NonNull final CustomEventNativeListener customEventNativeListener, @NonNull Map<String, Object> localExtras, @NonNull final Map<String, String> serverExtras) {
        // Logs the whole server extras map, keys and values, at debug level.
        ADXLogUtil.d(TAG, ":::loadNativeAd:::" + serverExtras);

        String appCode = serverExtras.get("app_code");
        // TextUtils.isEmpty is true for both null and "", so a missing key and an empty value both
        // fail before any SDK object is created.
        if (TextUtils.isEmpty(appCode)) {
            customEventNativeListener.onNativeAdFailed();
            return;
        }

        // Test mode defaults to off; Boolean.parseBoolean returns true only for "true" in any
        // case, so "1", "yes" or a null value all give false.
        boolean testMode = false;
        if (serverExtras.containsKey("test_mode")) {
            testMode = Boolean.parseBoolean(serverExtras.get("test_mode"));
        }

        new AdFitNativeAdService(context, customEventNativeListener, appCode, testMode);
        PinkiePie.DianePie();
    }

    /**
     * One loader and request pair plus the binder from a successful load; this object is the
     * BaseNativeAd passed to the listener and to the renderer.
     */
    static class AdFitNativeAdService extends BaseNativeAd {
        private final AdFitNativeAdLoader mAdFitNativeAdLoader;
        private final AdFitNativeAdRequest mAdFitNativeAdRequest;
        private final CustomEventNativeListener mCustomEventNativeListener;
        /**
         * Null until onAdLoaded runs, and null again after destroy.
         */
        private AdFitNativeAdBinder mAdFitNativeAdBinder;

        AdFitNativeAdService(Context context, CustomEventNativeListener customEventNativeListener, String appCode, boolean testMode) {
            mCustomEventNativeListener = customEventNativeListener;
            mAdFitNativeAdLoader = AdFitNativeAdLoader.create(context, appCode);
            mAdFitNativeAdRequest = new AdFitNativeAdRequest.Builder()
                    .setAdInfoIconPosition(AdFitAdInfoIconPosition.RIGHT_TOP)
                    .setVideoAutoPlayPolicy(AdFitVideoAutoPlayPolicy.NONE)
                    .setTestModeEnabled(testMode)
                    .build();
        }

        private void load() {
            ADXLogUtil.logAdapterEvent("AdFit", "Native", "Load");
            // On error the numeric code is only logged. On success the binder is stored before the
            // listener is told, so a renderer called from that callback finds it set.
            new AdFitNativeAdLoader.AdLoadListener() {
                @Override
                public void onAdLoadError(int code) {
                    ADXLogUtil.logAdapterEvent("AdFit", "Native", "Failure, " + code);
                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdFailed();
                    }
                }

                @Override
                public void onAdLoaded(@NonNull AdFitNativeAdBinder binder) {
                    ADXLogUtil.logAdapterEvent("AdFit", "Native", "Success");
                    mAdFitNativeAdBinder = binder;
                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdLoaded(AdFitNativeAdService.this);
                    }
                }
            };
            PinkiePie.DianePieNull();
        }

        /**
         * Returns null before a successful load or after destroy, so callers must hold a loaded ad
         * that has not been destroyed.
         */
        public AdFitNativeAdBinder getAdFitNativeAdBinder() {
            return mAdFitNativeAdBinder;
        }

        @Override
        public void destroy() {
            // Nulling after unbind makes a second destroy call do nothing.
            if (mAdFitNativeAdBinder != null) {
                mAdFitNativeAdBinder.unbind();
                mAdFitNativeAdBinder = null;
            }
        }

        /**
         * prepare and clear do nothing because the renderer binds views through the binder
         * instead.
         */
        @Override
        public void prepare(@NonNull View view) {

        }

        @Override
        public void clear(@NonNull View view) {

        }
    }
}
