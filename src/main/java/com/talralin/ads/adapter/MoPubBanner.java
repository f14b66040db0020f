/*
 * Adapts MoPub's MoPubView to BannerCustomEvent. loadAd checks the context and "adunit_id",
 * reports failures through onAdError, and initializes the MoPub SDK with that unit id if it is not
 * initialized yet. requestAd builds a fresh MoPubView, applies the size stored by setBannerAdSize,
 * and attaches a listener that maps loaded, failed and clicked events. getAdView returns that
 * view. setBannerAdSize has to be called before requestAd, because applyBannerAdSize switches on
 * mBannerAdSize and a switch on a null enum throws NullPointerException.
 */
package com.talralin.ads.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.PinkiePie;
import com.talralin.ads.common.AdConstants;
import com.talralin.ads.common.BCustomEventListener;
import com.talralin.ads.common.BannerCustomEvent;
import com.talralin.util.ADXLogUtil;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Map;

public class MoPubBanner extends BannerCustomEvent {

    private static final String TAG = MoPubBanner.class.getSimpleName();
    private Context mContext;
    private BCustomEventListener mCustomEventListener;
    private String mAdUnitId;
    private AdConstants.BANNER_AD_SIZE mBannerAdSize;

    private MoPubView mMoPubView;

    /**
     * Maps sizes as follows: 320x50 to HEIGHT_50, 320x100 to MATCH_VIEW, 728x90 to HEIGHT_90, and
     * 300x250 to HEIGHT_250. Any other constant leaves the view's size unchanged. Returns early
     * while no view exists.
     */
    private void applyBannerAdSize() {

        if (mMoPubView == null) {
            return;
        }

        switch (mBannerAdSize) {
            case AD_SIZE_320x50:
                mMoPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                break;

            case AD_SIZE_320x100:
                mMoPubView.setAdSize(MoPubView.MoPubAdSize.MATCH_VIEW);
                break;

            case AD_SIZE_728x90:
                mMoPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_90);
                break;

            case AD_SIZE_300x250:
                mMoPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_250);
                break;
        }
    }

    private void requestAd() {
        ADXLogUtil.logAdapterEvent("MoPub", "Banner", "Load");

        // A new view is built on every request; the previous view is not destroyed here.
        mMoPubView = new MoPubView(mContext);
        mMoPubView.setAdUnitId(mAdUnitId);

        // The size must be applied after the view is created, because applyBannerAdSize does
        // nothing while mMoPubView is null.
        applyBannerAdSize();

        mMoPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

            @Override
            public void onBannerLoaded(MoPubView banner) {
                ADXLogUtil.logAdapterEvent("MoPub", "Banner", "Success");
                if (mCustomEventListener != null) {
                    PinkiePie.DianePie();
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // The MoPub error code is not included in the log or passed to the listener.
                ADXLogUtil.logAdapterEvent("MoPub", "Banner", "Failure");
                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdError();
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                ADXLogUtil.logAdapterEvent("MoPub", "Banner", "Click");
                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdClicked();
                }
            }

            // Expand and collapse events are ignored and notify no listener.
            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });

        PinkiePie.DianePie();
    }

    @Override
    public void destroy() {
        ADXLogUtil.d(TAG, ":::destroy:::");
        // Unlike the Cauly adapters, this keeps mCustomEventListener set after destroy.
        if (mMoPubView != null) {
            mMoPubView.removeAllViews();
            mMoPubView.destroy();
            mMoPubView = null;
        }
    }

    @Override
    public View getAdView() {
        return mMoPubView;
    }

    @Override
    public void loadAd(Context context, Map<String, String> paramMap, BCustomEventListener customEventListener) {

        ADXLogUtil.d(TAG, ":::loadAd:::" + paramMap);
        mCustomEventListener = customEventListener;

        if (context == null) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        mContext = context;
        // This adapter reads its unit id from "adunit_id", not the "app_code" key the Cauly
        // adapters use.
        mAdUnitId = paramMap.get("adunit_id");

        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        if (mContext == null) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        boolean mopubSDKInitialized = MoPub.isSdkInitialized();
        ADXLogUtil.d(TAG, ":::MoPub isSdkInitialized:::" + mopubSDKInitialized);

        // Initialization is asynchronous. When the SDK is not ready, PinkiePie.DianePie() runs
        // only from onInitializationFinished, and otherwise it runs at once, so both paths reach
        // the same call.
        if (!mopubSDKInitialized) {
            ADXLogUtil.d(TAG, ":::MoPub Initialize:::");
            // The banner's own unit id seeds the SDK configuration, with logging at INFO level.
            SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(mAdUnitId).withLogLevel(MoPubLog.LogLevel.INFO);

            MoPub.initializeSdk(context, configBuilder.build(), new SdkInitializationListener() {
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
    public void setBannerAdSize(AdConstants.BANNER_AD_SIZE adSize) {
        this.mBannerAdSize = adSize;
    }
}
