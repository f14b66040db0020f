/*
 * Adapts MoPub native ads to the NativeCustomEvent contract. loadNativeAd reads "adunit_id" from
 * the server extras and fails at once if it is empty. Otherwise it initializes the MoPub SDK if
 * needed and then passes the request to a new MoPubNativeAdService. The service requests title,
 * text, icon, main image and call-to-action assets, keeps the resulting StaticNativeAd, and
 * exposes its fields through the AdxMediaNativeAd getters. MoPub impressions and clicks go to
 * notifyAdImpressed and notifyAdClicked, while load success or failure goes to the
 * CustomEventNativeListener given to loadNativeAd.
 */
package com.talralin.ads.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.PinkiePie;
import com.talralin.ads.mediation.util.ClickThroughUtil;
import com.talralin.ads.mediation.util.DisplayUtil;
import com.talralin.ads.nativeads.adapter.NativeCustomEvent;
import com.talralin.util.ADXLogUtil;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.Map;

public class MoPubNativeAd extends NativeCustomEvent {

    private static String TAG = "MoPubNativeAd";

    @Override
    protected void loadNativeAd(final Context context, final CustomEventNativeListener customEventNativeListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        ADXLogUtil.d(TAG, ":::loadNativeAd:::" + serverExtras);

        // The ad unit id is captured as final because the asynchronous initialization callback
        // below uses it.
        final String adUnitId = serverExtras.get("adunit_id");
        // A missing or empty id reports failure synchronously, before any SDK work starts.
        if (TextUtils.isEmpty(adUnitId)) {
            customEventNativeListener.onNativeAdFailed();
            return;
        }

        // Check MoPub Initialization
        if (!MoPub.isSdkInitialized()) {
            ADXLogUtil.d(TAG, ":::MoPub Initialize:::");

            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId)
                    .withLogLevel(MoPubLog.LogLevel.INFO)
                    .build();

            // Initialization uses the caller's Context, and the service is created only after
            // MoPub reports completion.
            MoPub.initializeSdk(context, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    ADXLogUtil.d(TAG, ":::MoPub initialization completed:::");
                    // A new service is made per load request, so each loaded ad keeps its own
                    // state and listener.
                    MoPubNativeAdService adService = new MoPubNativeAdService(context, adUnitId, customEventNativeListener);
                    adService.load();
                }
            });
        } else {
            // With the SDK already initialized, the request starts immediately on the calling
            // thread.
            MoPubNativeAdService adService = new MoPubNativeAdService(context, adUnitId, customEventNativeListener);
            adService.load();
        }
    }

    /**
     * Holds one loaded MoPub static native ad. Until onNativeLoad stores it, the text getters
     * return null and prepare, clear and destroy do nothing. Callers should read assets only after
     * onNativeAdLoaded has passed this instance.
     */
    static class MoPubNativeAdService extends AdxMediaNativeAd {
        /**
         * Set only in onNativeLoad when the loaded ad is a StaticNativeAd; destroy resets it to
         * null.
         */
        private StaticNativeAd mStaticNativeAd;

        private Context mContext;

        /**
         * The three ImageViews are created in onNativeLoad against mContext and stay null before a
         * successful load.
         */
        private ImageView mIconImageView;
        private ImageView mMainImageView;
        private ImageView mPrivacyIconImageView;
        private String mAdUnitId;

        /**
         * Receives the load result; the callbacks in load check it for null before use.
         */
        private CustomEventNativeListener mCustomEventNativeListener;

        public MoPubNativeAdService(Context context, String adUnitId, CustomEventNativeListener customEventNativeListener) {
            mContext = context;
            mAdUnitId = adUnitId;
            mCustomEventNativeListener = customEventNativeListener;
        }

        @Override
        public void clear(View view) {
            // Delegates to the StaticNativeAd for the given view; does nothing before a load or
            // after destroy.
            if (mStaticNativeAd != null) {
                mStaticNativeAd.clear(view);
            }
        }

        @Override
        public void destroy() {
            if (mStaticNativeAd != null) {
                // Nulling after destroy makes later text getters return null and a second destroy
                // do nothing.
                mStaticNativeAd.destroy();
                mStaticNativeAd = null;
            }
        }

        @Override
        public View getAdChoiceView() {
            // Returns the 20dp privacy icon view built in onNativeLoad, whose click opens the ad's
            // privacy information URL.
            return mPrivacyIconImageView;
        }

        @Override
        public String getAdvertiserName() {
            if (mStaticNativeAd != null) {
                // MoPub's sponsored field is what this adapter reports as the advertiser name.
                return mStaticNativeAd.getSponsored();
            }

            return null;
        }

        @Override
        public String getCallToAction() {
            if (mStaticNativeAd != null) {
                return mStaticNativeAd.getCallToAction();
            }

            return null;
        }

        @Override
        public Drawable getIconDrawable() {
            // Returns whatever drawable the icon view holds at the moment of the call; null if the
            // view was never created.
            if (mIconImageView != null) {
                return mIconImageView.getDrawable();
            }

            return null;
        }

        @Override
        public String getIconImageUrl() {
            if (mStaticNativeAd != null) {
                return mStaticNativeAd.getIconImageUrl();
            }

            return null;
        }

        @Override
        public View getMediaView() {
            // The main-image ImageView is returned as the media view, or null before a successful
            // load.
            return mMainImageView;
        }

        @Override
        public String getText() {
            if (mStaticNativeAd != null) {
                return mStaticNativeAd.getText();
            }

            return null;
        }

        @Override
        public String getTitle() {
            if (mStaticNativeAd != null) {
                return mStaticNativeAd.getTitle();
            }

            return null;
        }

        @Override
        public void prepare(View view) {
            // Delegates to the StaticNativeAd for the given view; nothing happens before a load or
            // after destroy.
            if (mStaticNativeAd != null) {
                mStaticNativeAd.prepare(view);
            }
        }

        @Override
        public void registerViewForInteraction(View view) {

        }

        @Override
        public void unregisterViewForInteraction(View view) {

        }

        /**
         * Creates a MoPubNative with a network listener, registers a static renderer, then sends
         * one request; results arrive later in onNativeLoad or onNativeFail.
         */
        public void load() {
            ADXLogUtil.logAdapterEvent("MoPub", "Native", "Load");

            MoPubNative moPubNative = new MoPubNative(mContext, mAdUnitId, new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(NativeAd nativeAd) {

                    // The event listener is attached first, so impressions and clicks reach
                    // notifyAdImpressed and notifyAdClicked once the ad is in use.
                    nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                        @Override
                        public void onImpression(View view) {
                            ADXLogUtil.logAdapterEvent("MoPub", "Native", "Impression");

                            notifyAdImpressed();
                        }

                        @Override
                        public void onClick(View view) {
                            ADXLogUtil.logAdapterEvent("MoPub", "Native", "Click");

                            notifyAdClicked();
                        }
                    });

                    BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
                    // Only static native ads are supported; any other ad type is reported as a
                    // failure and nothing is stored.
                    if (!(baseNativeAd instanceof StaticNativeAd)) {
                        ADXLogUtil.logAdapterEvent("MoPub", "Native", "Failure");
                        ADXLogUtil.d(TAG, "Loaded native ad is not an instance of StaticNativeAd.");
                        if (mCustomEventNativeListener != null) {
                            mCustomEventNativeListener.onNativeAdFailed();
                        }
                        return;
                    }

                    // From here on the getters and prepare, clear and destroy work on this ad.
                    mStaticNativeAd = (StaticNativeAd) baseNativeAd;

                    mIconImageView = new ImageView(mContext);
                    mMainImageView = new ImageView(mContext);
                    mPrivacyIconImageView = new ImageView(mContext);
                    // The privacy icon gets a fixed square size from DisplayUtil.dpToPx with 20
                    // for both width and height.
                    mPrivacyIconImageView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtil.dpToPx(mContext, 20), DisplayUtil.dpToPx(mContext, 20)));
                    mPrivacyIconImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Any exception while opening the privacy URL is caught and printed,
                            // so a failed click-through does not propagate out of the click
                            // handler.
                            try {
                                ClickThroughUtil.goToBrowser(view.getContext(), mStaticNativeAd.getPrivacyInformationIconClickThroughUrl());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    PinkiePie.DianePie();
                    PinkiePie.DianePie();
                    PinkiePie.DianePie();

                    // Logs the three image URLs the ad supplied, to help with debugging.
                    ADXLogUtil.d(TAG, "icon url : " + mStaticNativeAd.getIconImageUrl());
                    ADXLogUtil.d(TAG, "main url : " + mStaticNativeAd.getMainImageUrl());
                    ADXLogUtil.d(TAG, "privacyIcon url : " + mStaticNativeAd.getPrivacyInformationIconImageUrl());

                    ADXLogUtil.logAdapterEvent("MoPub", "Native", "Success");

                    // The service itself is passed as the loaded ad, so the caller reads every
                    // asset through the getters above.
                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdLoaded(MoPubNativeAdService.this);
                    }
                }

                @Override
                public void onNativeFail(NativeErrorCode errorCode) {
                    // The native error code is only logged; the listener is told just that the
                    // load failed.
                    ADXLogUtil.logAdapterEvent("MoPub", "Native", "Failure, " + errorCode);

                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdFailed();
                    }
                }
            });
            // The renderer uses an empty ViewBinder with layout id 0 and no bound views; assets
            // are read through the getters instead.
            ViewBinder viewBinder = new ViewBinder.Builder(0).build();
            moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(viewBinder));
            // Asks for five asset types: title, text, icon image, main image and call-to-action
            // text, which match the getters exposed above.
            moPubNative.makeRequest(new RequestParameters.Builder()
                    .desiredAssets(EnumSet.of(
                            RequestParameters.NativeAdAsset.TITLE,
                            RequestParameters.NativeAdAsset.TEXT,
                            RequestParameters.NativeAdAsset.ICON_IMAGE,
                            RequestParameters.NativeAdAsset.MAIN_IMAGE,
                            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT
                    )).build());
        }
    }
}
