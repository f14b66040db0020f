/*
 * Serves Audience Network native banner ads through the MoPub custom-event interface. loadNativeAd
 * initialises the SDK when needed and requires a non-empty placement id. It then creates a
 * NativeBannerAd and wraps it in FacebookBannerNativeAd, which exposes the ad's text and views for
 * rendering. The wrapper passes SDK load, error, click and impression callbacks on to the MoPub
 * listener and log. The placement id sits in one static field that all instances share, and every
 * log line uses it as the network id. When a view is registered, static helpers walk its view tree
 * to collect clickable leaves and hand them to the SDK with the icon view.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.PinkiePie;
import com.talralin.util.ADXLogUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

/**
 * Facebook native banner network.
 *
 *  Server Parameter Mapping
 * 1. placement_id
 * 2. adm
 */
public class FacebookNativeBanner extends CustomEventNative {
    private static final String ADAPTER_NAME = FacebookNativeBanner.class.getSimpleName();

    /**
     * Static, so every adapter instance shares it and each validation overwrites it; log lines for
     * an earlier ad can carry a later placement id.
     */
    private static String mPlacementId;

    private static final String PLACEMENT_ID_KEY = "placement_id";

    @Override
    protected void loadNativeAd(
            final Context context,
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverExtras) {

        ADXLogUtil.logEvent("FAN", "Native", "Load");

        // A null argument throws here, before any SDK call is made.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(customEventNativeListener);
        Preconditions.checkNotNull(localExtras);
        Preconditions.checkNotNull(serverExtras);

        // Only the first load initialises the SDK; later loads find it initialised and skip this.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context);
        }

        if (extrasAreValid(serverExtras)) {
            final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            // Bid payload from the "adm" key, passed to the wrapper; it is null when the key is
            // absent.
            final String bid = serverExtras.get("adm");

            final NativeBannerAd nativeAd = new NativeBannerAd(context, placementId);
            new FacebookBannerNativeAd(context, nativeAd, customEventNativeListener, bid);
            PinkiePie.DianePie();
        } else {
            // A missing or empty placement id is reported as NETWORK_NO_FILL rather than as a
            // configuration error.
            final NativeErrorCode errorCode = NativeErrorCode.NETWORK_NO_FILL;
            customEventNativeListener.onNativeAdFailed(errorCode);
            MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME, errorCode.getIntCode(), errorCode);
        }
    }

    private static String getAdNetworkId() {
        return mPlacementId;
    }

    /**
     * Side effect: the placement id is stored in the static field before it is tested, so even a
     * rejected empty id replaces the previous value used in logs.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        mPlacementId = placementId;
        return !TextUtils.isEmpty(placementId);
    }

    /**
     * The {@link FacebookBannerNativeAd} class is also a {@link NativeAdListener} and listens for
     * native ad loading state changes.
     */
    static class FacebookBannerNativeAd extends ADXMediaViewNativeAd implements NativeAdListener {

        // Key used to attach the Facebook social context in BaseNativeAd extras.
        private static final String SOCIAL_CONTEXT_FOR_AD = "socialContextForAd";

        /**
         * The SDK ad backs every text getter; the icon, media, layout and AdChoices views below
         * are created once per wrapper and handed to the SDK on registration.
         */
        private final NativeBannerAd mNativeAd;
        private final CustomEventNativeListener mCustomEventNativeListener;
        private final Map<String, Object> mExtras;
        private final String mBid;
        private final MediaView mNativeAdIcon;
        private final MediaView mNativeAdMedia;
        private final NativeAdLayout mNativeAdLayout;
        private final AdOptionsView mAdOptionsView;

        FacebookBannerNativeAd(final Context context,
                               final NativeBannerAd nativeAd,
                               final CustomEventNativeListener customEventNativeListener,
                               final String bid) {
            mNativeAd = nativeAd;
            mCustomEventNativeListener = customEventNativeListener;
            mExtras = new HashMap<>();
            mBid = bid;
            mNativeAdMedia = new MediaView(context);
            mNativeAdLayout = new NativeAdLayout(context);
            // AdOptionsView is tied to both this ad and its NativeAdLayout, so the layout has to
            // exist before this line.
            mAdOptionsView = new AdOptionsView(context, mNativeAd, mNativeAdLayout);
            mNativeAdIcon = new MediaView(context);

        }

        void loadAd() {
        }

        // Getter methods for native ad assets.
        @Override
        public final String getTitle() {
            return mNativeAd.getAdHeadline();
        }

        @Override
        public final String getText() {
            return mNativeAd.getAdBodyText();
        }

        @Override
        public final String getCallToAction() {
            return mNativeAd.getAdCallToAction();
        }

        @Override
        public final String getAdvertiserName() {
            return mNativeAd.getAdvertiserName();
        }

        /**
         * mNativeAd is declared as NativeBannerAd, so the type test passes whenever it is
         * non-null; null comes back only when the ad is null.
         */
        public final String getSponsoredName() {
            NativeAdBase nativeAdBase = mNativeAd;
            if (nativeAdBase instanceof NativeBannerAd) {
                return nativeAdBase.getSponsoredTranslation();
            }
            return null;
        }

        @Override
        public View getAdIconView() {
            return mNativeAdIcon;
        }

        @Override
        public View getMediaView() {
            return mNativeAdMedia;
        }

        /**
         * Link opened by the AdChoices privacy icon, read straight from the SDK ad.
         */
        public final String getPrivacyInformationIconClickThroughUrl() {
            return mNativeAd.getAdChoicesLinkUrl();
        }

        @Override
        public void prepare(View view) {
        }

        @Override
        public void clear(final View view) {
            // A null view throws; otherwise the ad is detached from whatever view it was
            // registered on, whichever view is passed.
            Preconditions.checkNotNull(view);
            mNativeAd.unregisterView();

        }

        @Override
        public void destroy() {
            // Releases the SDK ad; the getters rely on it, so the wrapper should not be used after
            // this.
            mNativeAd.destroy();

        }

        // Event callback methods.
        @Override
        public void registerViewForInteraction(final View view) {
            // Passes the root view to the static helper, which gathers clickable descendants while
            // skipping this wrapper's AdChoices view.
            registerChildViewsForInteraction(view, mNativeAd, mNativeAdMedia, mNativeAdIcon, mAdOptionsView);
        }

        @Override
        public void unregisterViewForInteraction(final View view) {
            mNativeAd.unregisterView();
        }

        public final Object getExtra(final String key) {
            // A null key is logged without throwing and yields null; an unknown key also yields
            // null, since only the social-context entry is ever stored.
            final boolean keyIsNull = !Preconditions.NoThrow.checkNotNull(key,
                    "getExtra key is not allowed to be null");
            if(keyIsNull) {
                return null;
            }
            return mExtras.get(key);
        }

        /**
         * Returns the AdChoices view.
         */
        @Override
        public View getAdChoiceView() {
            return mAdOptionsView;
        }

        /**
         * NativeAdListener callbacks.
         */
        @Override
        public void onMediaDownloaded(Ad ad) {
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            // Success counts only when the callback is for this wrapper's own ad and the SDK
            // reports it as loaded; any other case is reported as no fill.
            if (!mNativeAd.equals(ad) || !mNativeAd.isAdLoaded()) {
                ADXLogUtil.logEvent("FAN", "Native", "Failure, No fill");

                final NativeErrorCode errorCode = NativeErrorCode.NETWORK_NO_FILL;
                mCustomEventNativeListener.onNativeAdFailed(errorCode);
                MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME, errorCode.getIntCode(),
                        errorCode);
                return;
            }

            ADXLogUtil.logEvent("FAN", "Native", "Success");

            // The social context is recorded both in the base-class extras and in the local map
            // that getExtra reads.
            addExtra(SOCIAL_CONTEXT_FOR_AD, mNativeAd.getAdSocialContext());
            mExtras.put(SOCIAL_CONTEXT_FOR_AD, mNativeAd.getAdSocialContext());
            mCustomEventNativeListener.onNativeAdLoaded(this);
            MoPubLog.log(getAdNetworkId(), LOAD_SUCCESS, ADAPTER_NAME);
        }

        @Override
        public void onError(final Ad ad, final AdError adError) {
            String message = "Failure, " + adError.getErrorCode() + ": " + adError.getErrorMessage();
            ADXLogUtil.logEvent("FAN", "Native", message);

            // Audience Network codes are mapped to MoPub codes: for example 1001 becomes
            // NETWORK_NO_FILL and 2002 becomes IMAGE_DOWNLOAD_FAILURE, and any code not listed,
            // such as 1203, falls to UNSPECIFIED.
            int errorCode = adError.getErrorCode();
            NativeErrorCode eventDidFailErrorCode;
            switch (errorCode) {
                case 1000:
                    eventDidFailErrorCode = NativeErrorCode.CONNECTION_ERROR;
                    break;
                case 1001:
                    eventDidFailErrorCode = NativeErrorCode.NETWORK_NO_FILL;
                    break;
                case 1002:
                    eventDidFailErrorCode = NativeErrorCode.NETWORK_INVALID_REQUEST;
                    break;
                case 3001:
                    eventDidFailErrorCode = NativeErrorCode.UNEXPECTED_RESPONSE_CODE;
                    break;
                case 2002:
                    eventDidFailErrorCode = NativeErrorCode.IMAGE_DOWNLOAD_FAILURE;
                    break;
                case 2000:
                    eventDidFailErrorCode = NativeErrorCode.INVALID_RESPONSE;
                    break;
                default:
                    eventDidFailErrorCode = NativeErrorCode.UNSPECIFIED;
            }
            MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME, eventDidFailErrorCode.getIntCode(),
                    eventDidFailErrorCode);

            // Unlike onAdLoaded, this path guards against a null listener before reporting.
            if (mCustomEventNativeListener != null) {
                mCustomEventNativeListener.onNativeAdFailed(eventDidFailErrorCode);
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            ADXLogUtil.logEvent("FAN", "Native", "Click");

            // The base class forwards the click to MoPub's interaction listener; the CLICKED log
            // follows.
            notifyAdClicked();
            MoPubLog.log(getAdNetworkId(), CLICKED, ADAPTER_NAME);
        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            ADXLogUtil.logEvent("FAN", "Native", "Impression");

            // The base class reports the impression to MoPub; SHOW_SUCCESS is logged afterwards.
            notifyAdImpressed();
            MoPubLog.log(getAdNetworkId(), SHOW_SUCCESS, ADAPTER_NAME);
        }
    }

    /**
     * Returns at once for a null ad. It collects clickable views up to ten levels deep. Exactly
     * one collected view selects the SDK overload without a list, and any other count passes the
     * list. For example, a root with title, icon and button leaves gives three views and the list
     * overload. A root that is itself a leaf gives one view. An empty list, as for a null root,
     * still goes to the list overload.
     */
    private static void registerChildViewsForInteraction(View rootView,
                                                         NativeAdBase nativeAd,
                                                         final MediaView adMedia,
                                                         MediaView adIconView,
                                                         final AdOptionsView adChoicesView) {

        if (nativeAd == null) {
            return;
        }
        final List<View> clickableViews = new ArrayList<>();
        assembleChildViewsWithLimit(rootView, clickableViews, 10, adChoicesView);

        // The NativeAd branch needs a non-null media view; this wrapper always passes a
        // NativeBannerAd, so it reaches the banner branch, which registers only the root and the
        // icon.
        if (nativeAd instanceof com.facebook.ads.NativeAd && adMedia != null) {
            if (clickableViews.size() == 1) {
                ((com.facebook.ads.NativeAd) nativeAd)
                        .registerViewForInteraction(rootView, adMedia, adIconView);
            } else {
                ((com.facebook.ads.NativeAd) nativeAd)
                        .registerViewForInteraction(rootView, adMedia, adIconView, clickableViews);
            }
        } else if (nativeAd instanceof NativeBannerAd) {
            if (clickableViews.size() == 1) {
                ((NativeBannerAd) nativeAd)
                        .registerViewForInteraction(rootView, adIconView);
            } else {
                ((NativeBannerAd) nativeAd)
                        .registerViewForInteraction(rootView, adIconView, clickableViews);
            }
        }
    }

    /**
     * Walks the tree depth-first. Leaves and empty ViewGroups are added, and a ViewGroup with
     * children recurses with one less depth. The AdChoices view and its subtree are skipped. With
     * the limit of 10 from the root, a view nested ten levels down arrives with 0 and is added
     * whole, even if it is a ViewGroup.
     */
    private static void assembleChildViewsWithLimit(final View view,
                                                    final List<View> clickableViews,
                                                    final int depthLimit, AdOptionsView adChoicesView) {
        if (view == null) {
            MoPubLog.log(getAdNetworkId(), CUSTOM, "View given is null. Ignoring");
            return;
        }

        // This test runs before the AdChoices test, so an AdChoices view reached at depth 0 is
        // still added.
        if (depthLimit <= 0) {
            MoPubLog.log(getAdNetworkId(), CUSTOM,
                    "Depth limit reached; adding this view regardless of its type.");
            clickableViews.add(view);
            return;
        }

        if (view == adChoicesView) {
            MoPubLog.log(getAdNetworkId(), CUSTOM,
                    "Privacy Icon GView can't register click handler. Ignoring");
            return;
        }

        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                final View childView = viewGroup.getChildAt(i);
                assembleChildViewsWithLimit(childView, clickableViews, depthLimit - 1, adChoicesView);
            }
        } else {
            clickableViews.add(view);
        }
    }
}
