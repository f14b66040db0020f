/*
 * Connects Pangle feed ads to the app's native custom-event mediation. loadNativeAd reads app_id
 * and placement_id from the server extras and fails the listener at once if either is missing.
 * Otherwise it initializes the SDK with a GDPR flag when it is not yet initialized, and reports
 * failure if init fails. requestAd builds a one-ad slot for the placement and wraps each loaded
 * TTFeedAd in PangleNativeAdService, which exposes the ad's text, icon, media view and privacy
 * icon. Registering a view walks its tree to collect clickable leaves, and SDK click and show
 * callbacks become click and impression notifications.
 */
package com.talralin.ads.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.PinkiePie;
import com.talralin.ads.nativeads.adapter.NativeCustomEvent;
import com.talralin.gdpr.ADXGDPR;
import com.talralin.util.ADXLogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields are set by loadNativeAd and read later by the init callback, buildConfig and
 * requestAd, so loadNativeAd must run first on an instance.
 */
public class PangleNativeAd extends NativeCustomEvent {

    private Context mContext;
    private CustomEventNativeListener mCustomEventNativeListener;
    private String mAppId;
    private String mAdUnitId;

    private final String TAG = PangleNativeAd.class.getSimpleName();

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        ADXLogUtil.d(TAG, ":::loadNativeAd:::" + serverExtras);
        mContext = context;
        mCustomEventNativeListener = customEventNativeListener;

        // Both keys must be present and non-empty; TextUtils.isEmpty treats a missing (null) value
        // the same as a zero-length one, so either case fails the load before the SDK is touched.
        mAppId = serverExtras.get("app_id");
        mAdUnitId = serverExtras.get("placement_id");

        if (TextUtils.isEmpty(mAppId)) {
            customEventNativeListener.onNativeAdFailed();
            return;
        }

        if (TextUtils.isEmpty(mAdUnitId)) {
            customEventNativeListener.onNativeAdFailed();
            return;
        }

        // The SDK is initialized only when it reports it is not yet initialized; later loads skip
        // straight to the else branch. The failure callback checks the listener for null because
        // it runs asynchronously.
        if (!TTAdSdk.isInitSuccess()) {
            TTAdSdk.init(context, buildConfig(), new TTAdSdk.InitCallback() {
                @Override
                public void success() {
                    ADXLogUtil.d(TAG, "Pangle SDK initialization is completed.");
                    PinkiePie.DianePie();
                }

                @Override
                public void fail(int code, String msg) {
                    ADXLogUtil.d(TAG, "Pangle SDK failed to initialize. (" + code + ", " + msg + ")");
                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdFailed();
                    }
                }
            });
        } else {
            PinkiePie.DianePie();
        }
    }

    private TTAdConfig buildConfig() {
        // The flag is 1 only when the stored GDPR result equals the ordinal of
        // ADXConsentStateDenied, and 0 for any other state, including when no choice was recorded.
        int gdpr = ADXGDPR.getResultGDPR(mContext.getApplicationContext()) == ADXGDPR.ADXConsentState.ADXConsentStateDenied.ordinal() ? 1 : 0;

        return new TTAdConfig.Builder()
                .appId(mAppId)
                .setGDPR(gdpr)
                .useTextureView(false)
                .debug(true)
                .supportMultiProcess(true)
                .build();
    }

    private void requestAd() {
        ADXLogUtil.logAdapterEvent("Pangle", "Native", "Load");

        TTAdManager ttAdManager = TTAdSdk.getAdManager();

        // If the SDK gives no manager, the load is reported as failed instead of throwing on the
        // null.
        if (ttAdManager != null) {
            TTAdNative ttAdNative = ttAdManager.createAdNative(mContext);

            // Asks for a single ad for the placement, with images sized 640 by 320 pixels.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mAdUnitId)
                    .setImageAcceptedSize(640, 320)
                    .withBid("")
                    .setAdCount(1)
                    .build();

            ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String msg) {
                    ADXLogUtil.logAdapterEvent("Pangle", "Native", "Failure, " + code + "(" + msg + ")");

                    if (mCustomEventNativeListener != null) {
                        mCustomEventNativeListener.onNativeAdFailed();
                    }
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> nativeAdData) {
                    // A null or empty list counts as a failure. Otherwise every returned ad is
                    // reported, so the listener gets one onNativeAdLoaded per ad in the list.
                    if (nativeAdData != null && nativeAdData.size() > 0) {
                        ADXLogUtil.logAdapterEvent("Pangle", "Native", "Success");
                        if (mCustomEventNativeListener != null) {
                            for (TTFeedAd ttNativeAd : nativeAdData) {
                                mCustomEventNativeListener.onNativeAdLoaded(new PangleNativeAdService(ttNativeAd, mContext));
                            }
                        }
                    } else {
                        ADXLogUtil.logAdapterEvent("Pangle", "Native", "Failure");

                        if (mCustomEventNativeListener != null) {
                            mCustomEventNativeListener.onNativeAdFailed();
                        }
                    }
                }
            });
        } else {
            ADXLogUtil.logAdapterEvent("Pangle", "Native", "Failure");
            if (mCustomEventNativeListener != null) {
                mCustomEventNativeListener.onNativeAdFailed();
            }
        }
    }

    /**
     * Wraps one TTFeedAd for the mediation layer and also serves as the SDK's interaction
     * listener, so clicks and impressions come back through notifyAdClicked and notifyAdImpressed.
     */
    protected class PangleNativeAdService extends AdxMediaNativeAd implements TTNativeAd.AdInteractionListener {

        private final TTFeedAd mTTFeedAd;
        private final ImageView mIconView;
        private final ImageView mAdChoiceView;

        PangleNativeAdService(TTFeedAd ttFeedAd, Context context) {
            mTTFeedAd = ttFeedAd;
            mIconView = new ImageView(context);

            mAdChoiceView = new ImageView(context);
            // Converts 15 dp to pixels for the privacy icon: at density 2.625, 15 * 2.625 =
            // 39.375, which rounds to 39 px square.
            int size = Math.round(15 * context.getResources().getDisplayMetrics().density);
            mAdChoiceView.setLayoutParams(new ViewGroup.LayoutParams(size, size));

            // Tapping the privacy icon opens the SDK's privacy page for this ad.
            mAdChoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTTFeedAd != null) {
                        mTTFeedAd.showPrivacyActivity();
                    }
                }
            });

            if (ttFeedAd != null) {

                if (ttFeedAd.getIcon() != null && !TextUtils.isEmpty(ttFeedAd.getIcon().getImageUrl())) {
                    ttFeedAd.getIcon().getImageUrl();
                    PinkiePie.DianePie();
                }
                // The ad logo bitmap is shown in the privacy icon only if the SDK supplies one;
                // otherwise the view stays blank.
                if (ttFeedAd.getAdLogo() != null) {
                    mAdChoiceView.setImageBitmap(ttFeedAd.getAdLogo());
                }
            }
            String imageMode = "ImageMode : " + ttFeedAd.getImageMode();
        }

        @Override
        public void destroy() {
        }

        @Override
        public View getAdChoiceView() {
            return mAdChoiceView;
        }

        @Override
        public String getAdvertiserName() {
            return null;
        }

        @Override
        public String getCallToAction() {
            return mTTFeedAd != null ? mTTFeedAd.getButtonText() : null;
        }

        @Override
        public Drawable getIconDrawable() {
            // Returns whatever drawable mIconView currently holds, which is null if none has been
            // set on it.
            return mIconView != null ? mIconView.getDrawable() : null;
        }

        @Override
        public String getIconImageUrl() {
            // Both the ad and its icon object are checked, so a missing icon gives null rather
            // than an exception.
            return mTTFeedAd != null && mTTFeedAd.getIcon() != null ? mTTFeedAd.getIcon().getImageUrl() : null;
        }

        @Override
        public View getMediaView() {
            if (mTTFeedAd != null) {
                String adView = "AdView : " + mTTFeedAd.getAdView();
                // The SDK's own ad view is handed out as the media view; the caller places it in
                // its layout.
                return mTTFeedAd.getAdView();
            }
            return null;
        }

        @Override
        public String getText() {
            return mTTFeedAd != null ? mTTFeedAd.getDescription() : null;
        }

        @Override
        public String getTitle() {
            return mTTFeedAd != null ? mTTFeedAd.getTitle() : null;
        }

        @Override
        public void registerViewForInteraction(View view) {
            final ArrayList<View> clickableViews = new ArrayList<>();
            // Collects up to 10 levels of descendants as clickable views, leaving out the privacy
            // icon so its own click handler keeps working.
            assembleChildViewsWithLimit(view, clickableViews, 10, mAdChoiceView);

            final ArrayList<View> creativeViews = new ArrayList<>();
            if (mTTFeedAd != null) {
                // The cast requires the registered view to be a ViewGroup; a plain View throws
                // ClassCastException. The creative list is passed empty, so all collected views
                // register as ordinary clickable views.
                mTTFeedAd.registerViewForInteraction((ViewGroup) view, clickableViews, creativeViews, this);
            }
        }

        @Override
        public void unregisterViewForInteraction(View view) {

        }

        @Override
        public void onAdClicked(View view, TTNativeAd ttNativeAd) {
            ADXLogUtil.logAdapterEvent("Pangle", "Native", "Click");
            notifyAdClicked();
        }

        /**
         * Creative clicks and ordinary clicks are both reported as a single click event.
         */
        @Override
        public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
            ADXLogUtil.logAdapterEvent("Pangle", "Native", "Click");
            notifyAdClicked();
        }

        @Override
        public void onAdShow(TTNativeAd ttNativeAd) {
            // The impression is reported when the SDK signals the ad was shown, not when it is
            // registered.
            ADXLogUtil.logAdapterEvent("Pangle", "Native", "Impression");
            notifyAdImpressed();
        }
    }

    /**
     * Collects leaf views depth first. For a FrameLayout at limit 10 holding a TextView and a
     * LinearLayout with one Button, the result is the TextView and the Button; containers with
     * children are never added themselves.
     */
    private void assembleChildViewsWithLimit(final View view, final List<View> views, final int recursionLimit, final ImageView privacyIconView) {

        if (view == null) {
            ADXLogUtil.d(TAG, "View given is null. Ignoring");
            return;
        }

        // The depth check runs before the privacy-icon check, so a view reached at limit zero is
        // added whatever it is, even the privacy icon.
        if (recursionLimit <= 0) {
            ADXLogUtil.d(TAG, "Depth limit reached; adding this view regardless of its type.");
            views.add(view);
            return;
        }

        if (view == privacyIconView) {
            ADXLogUtil.d(TAG, "Privacy Icon GView can't register click handler. Ignoring");
            return;
        }

        // A ViewGroup with no children falls through and is added as a leaf, like any plain View.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            final ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                assembleChildViewsWithLimit(viewGroup.getChildAt(i), views, recursionLimit - 1, privacyIconView);
            }

            return;
        }

        views.add(view);
    }
}
