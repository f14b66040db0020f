/*
 * Fetches AdFit native ads through the MoPub custom-event interface. loadNativeAd checks that the
 * server extras carry an app code. It then builds an AdFitNativeAd wrapper, whose constructor
 * creates a loader for that code and a request with the ad-info icon at the top right and video
 * autoplay off. A missing code is reported at once as a configuration error. In the load
 * callbacks, any network error is reported as no fill, and a successful load stores the binder
 * before the wrapper is handed to the listener.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

import com.PinkiePie;
import com.talralin.util.ADXLogUtil;
import com.kakao.adfit.ads.na.AdFitAdInfoIconPosition;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLoader;
import com.kakao.adfit.ads.na.AdFitNativeAdRequest;
import com.kakao.adfit.ads.na.AdFitVideoAutoPlayPolicy;

import java.util.Map;

class AdFitNative extends CustomEventNative {
    private static String TAG = "AdFitNative";
    /**
     * Key in the server extras whose value becomes the AdFit app code; only its presence is
     * checked, so a key with an empty or null value still passes.
     */
    private static final String APP_CODE = "app_code";

    @Override
    protected void loadNativeAd(final Context context, final CustomEventNativeListener customEventNativeListener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        ADXLogUtil.logEvent("AdFit", "Native", "Load");
        // A null map, or one without the key, skips loading and reports
        // NATIVE_ADAPTER_CONFIGURATION_ERROR through the listener.
        if (extrasAreValid(serverExtras)) {
            String appCode = serverExtras.get(APP_CODE);

            AdFitNativeAd adFitNativeAd = new AdFitNativeAd(context, customEventNativeListener, appCode);
            adFitNativeAd.load();
        } else {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        return serverExtras != null && serverExtras.containsKey(APP_CODE);
    }

    static class AdFitNativeAd extends BaseNativeAd {
        private final AdFitNativeAdLoader mAdFitNativeAdLoader;
        private final AdFitNativeAdRequest mAdFitNativeAdRequest;
        private final CustomEventNativeListener mCustomEventNativeListener;

        private AdFitNativeAdBinder mAdFitNativeAdBinder;

        /**
         * Loader and request are built once here, so each load of this wrapper uses the same app
         * code and request options.
         */
        AdFitNativeAd(Context context, CustomEventNativeListener customEventNativeListener, String appCode) {
            mCustomEventNativeListener = customEventNativeListener;

            mAdFitNativeAdLoader = AdFitNativeAdLoader.create(context, appCode);

            AdFitNativeAdRequest.Builder builder = new AdFitNativeAdRequest.Builder();
            builder.setAdInfoIconPosition(AdFitAdInfoIconPosition.RIGHT_TOP);
            builder.setVideoAutoPlayPolicy(AdFitVideoAutoPlayPolicy.NONE);

            mAdFitNativeAdRequest = builder.build();
        }
        
        private void load() {
            new AdFitNativeAdLoader.AdLoadListener() {
                @Override
                public void onAdLoadError(int errorCode) {
                    // Every error code becomes NETWORK_NO_FILL for MoPub; only the log keeps the
                    // raw value, e.g. code 3 is logged as "Failure, 3".
                    String message = "Failure, " + errorCode;
                    ADXLogUtil.logEvent("AdFit", "Native", message);

                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    }
                }

                @Override
                public void onAdLoaded(AdFitNativeAdBinder adFitNativeAdBinder) {
                    ADXLogUtil.logEvent("AdFit", "Native", "Success");
                    // Stored before the listener is told, so a listener that reads
                    // getAdFitNativeAdBinder inside onNativeAdLoaded already sees the binder.
                    mAdFitNativeAdBinder = adFitNativeAdBinder;

                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdLoaded(AdFitNativeAd.this);
                    }
                }
            };
            PinkiePie.DianePieNull();
        }

        /**
         * Null until onAdLoaded has run.
         */
        public AdFitNativeAdBinder getAdFitNativeAdBinder() {
            return mAdFitNativeAdBinder;
        }

        /**
         * prepare, clear and destroy do nothing, so this wrapper releases nothing when its view is
         * cleared or it is destroyed.
         */
        @Override
        public void prepare(View view) {
        }

        @Override
        public void clear(View view) {
        }

        @Override
        public void destroy() {
        }
    }
}
