/*
 * Shows an AdFit native ad as a full-screen interstitial inside a translucent dialog. loadAd
 * requires an Activity context and a non-empty "app_code", and reads "ecpm" and "test_mode" into
 * fields used by requestAd and the dialog. Every failure goes to onAdError. On a successful load
 * the listener in requestAd wraps the binder in the dialog. show attaches listeners that report an
 * impression with the paid value, and a close, then displays it. The dialog binds the ad into its
 * layout in onCreate and dismisses when its close button is tapped.
 */
package com.talralin.ads.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.PinkiePie;
import com.talralin.ads.common.ICustomEventListener;
import com.talralin.ads.common.IntersCustomEvent;
import com.talralin.library.standard.R;
import com.talralin.util.ADXLogUtil;
import com.kakao.adfit.ads.na.AdFitAdInfoIconPosition;
import com.kakao.adfit.ads.na.AdFitMediaView;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLayout;
import com.kakao.adfit.ads.na.AdFitNativeAdLoader;
import com.kakao.adfit.ads.na.AdFitNativeAdRequest;
import com.kakao.adfit.ads.na.AdFitNativeAdView;
import com.kakao.adfit.ads.na.AdFitVideoAutoPlayPolicy;

import java.util.Map;

public class AdFitNativeInterstitialAd extends IntersCustomEvent {
    private String TAG = AdFitNativeInterstitialAd.class.getSimpleName();
    /**
     * Every callback checks this for null because destroy clears it.
     */
    private ICustomEventListener mCustomEventListener;
    private Activity mActivity;
    /**
     * Null until a load succeeds; replaced by each later successful load.
     */
    private AdFitInterstitialDialog mDialog;
    private String mAdUnitId;
    /**
     * Stays at its previous value, 0.0 on a fresh instance, when "ecpm" is missing or unparsable.
     */
    private double mEcpm;
    private boolean testMode;

    @Override
    public void destroy() {
        super.destroy();
        ADXLogUtil.d(TAG, ":::destroy:::");
        // Clearing the listener drops later dialog callbacks, so the dismiss below reports no
        // close.
        mCustomEventListener = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void loadAd(Context context, Map<String, String> serverParams, final ICustomEventListener customEventListener) {
        ADXLogUtil.d(TAG, ":::loadAd:::" + serverParams);
        mCustomEventListener = customEventListener;
        // The dialog and its ad views are built on mActivity, so a null or non-Activity context
        // fails here.
        if (context == null) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }
        if (!(context instanceof Activity)) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }
        mActivity = (Activity) context;

        // "ecpm" and "test_mode" are parsed before the app code is checked, so those fields change
        // even when this call then fails.
        mAdUnitId = serverParams.get("app_code");
        try {
            // Double.parseDouble throws NullPointerException for a missing key and
            // NumberFormatException for text such as "abc"; the catch handles both.
            mEcpm = Double.parseDouble(serverParams.get("ecpm"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        testMode = false;
        if (serverParams.containsKey("test_mode")) {
            testMode = Boolean.parseBoolean(serverParams.get("test_mode"));
        }

        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        PinkiePie.DianePie();
    }

    @Override
    public void show() {
        ADXLogUtil.d(TAG, ":::show:::");
        try {
            // Listeners are set again on every show, replacing earlier ones. Each display reports
            // one impression and one paid event carrying mEcpm.
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ADXLogUtil.logAdapterEvent("AdFit", "NativeInterstitialAd", "Impression");
                    if (mCustomEventListener != null) {
                        mCustomEventListener.onAdImpression();
                        mCustomEventListener.onPaidEvent(mEcpm);
                    }
                }
            });
            // This fires for every dismiss, including one from the close button.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ADXLogUtil.logAdapterEvent("AdFit", "NativeInterstitialAd", "Closed");
                    if (mCustomEventListener != null) {
                        mCustomEventListener.onAdClosed();
                    }
                }
            });
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdFailedToShow();
            }
        }
    }

    /**
     * Reads mActivity, mAdUnitId and testMode, so it only makes sense after loadAd has passed its
     * checks.
     */
    private void requestAd() {
        ADXLogUtil.logAdapterEvent("AdFit", "NativeInterstitialAd", "Load");
        AdFitNativeAdLoader.create(mActivity, mAdUnitId);
        new AdFitNativeAdRequest.Builder()
                .setAdInfoIconPosition(AdFitAdInfoIconPosition.RIGHT_TOP)
                .setVideoAutoPlayPolicy(AdFitVideoAutoPlayPolicy.NONE)
                .setTestModeEnabled(testMode)
                .build();
        new AdFitNativeAdLoader.AdLoadListener() {
            @Override
            public void onAdLoadError(int code) {
                ADXLogUtil.logAdapterEvent("AdFit", "NativeInterstitialAd", "Failure, " + code);
                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdError();
                }
            }

            @Override
            public void onAdLoaded(AdFitNativeAdBinder binder) {
                ADXLogUtil.logAdapterEvent("AdFit", "NativeInterstitialAd", "Success");
                // The dialog is created before the listener is notified, so a show that follows
                // finds mDialog set.
                mDialog = new AdFitInterstitialDialog(mActivity, binder);
                if (mCustomEventListener != null) {
                    PinkiePie.DianePie();
                }
            }
        };
        PinkiePie.DianePieNull();
    }

    /**
     * A non-static inner class, so it can reach mActivity and mCustomEventListener of the adapter.
     */
    private class AdFitInterstitialDialog extends Dialog {
        private AdFitNativeAdBinder adFitNativeAdBinder;

        public AdFitInterstitialDialog(Context context, AdFitNativeAdBinder adFitNativeAdBinder) {
            // A translucent window with no title bar, so the layout fills the screen over the
            // activity.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            this.adFitNativeAdBinder = adFitNativeAdBinder;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // onCreate runs on the first show, so the ad is bound when it is first displayed, not
            // when it loads.
            setContentView(R.layout.adfit_native_interstitial_view);

            AdFitNativeAdView adView = new AdFitNativeAdView(mActivity);

            TextView titleView = (TextView) findViewById(R.id.ad_headline);

            ImageView profileIconView = (ImageView) findViewById(R.id.ad_icon);

            Button callToActionButton = (Button) findViewById(R.id.ad_cta);

            FrameLayout mediaViewContainer = (FrameLayout) findViewById(R.id.ad_media);
            AdFitMediaView adFitMediaView = new AdFitMediaView(mActivity);
            // Clearing first leaves the media container with only the new AdFitMediaView.
            mediaViewContainer.removeAllViews();
            mediaViewContainer.addView(adFitMediaView);

            AdFitNativeAdLayout adLayout = new AdFitNativeAdLayout.Builder(adView)
                    .setTitleView(titleView)
                    .setMediaView(adFitMediaView)
                    .setProfileIconView(profileIconView)
                    .setCallToActionButton(callToActionButton)
                    .build();
            adFitNativeAdBinder.bind(adLayout);

            // The container is removed from root before going into adView because a view can have
            // only one parent. The result is root, then adView, then container.
            FrameLayout rootView = (FrameLayout) findViewById(R.id.ad_native_root);
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout containerView = (FrameLayout) findViewById(R.id.ad_native_container);
            rootView.removeView(containerView);
            adView.addView(containerView);
            rootView.addView(adView);

            // Set after bind; each AdFit click is forwarded as onAdClicked.
            adFitNativeAdBinder.setOnAdClickListener(new AdFitNativeAdBinder.OnAdClickListener() {
                @Override
                public void onAdClicked(View view) {
                    ADXLogUtil.logAdapterEvent("AdFit", "NativeInterstitialAd", "Click");

                    if (mCustomEventListener != null) {
                        mCustomEventListener.onAdClicked();
                    }
                }
            });

            // Dismissing runs the dismiss listener set in show, which reports onAdClosed.
            findViewById(R.id.btn_close_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
