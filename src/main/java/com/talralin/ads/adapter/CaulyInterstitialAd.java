/*
 * Adapts Cauly's interstitial SDK to IntersCustomEvent. loadAd requires an Activity context and a
 * non-empty "app_code", reads an optional "test_mode" flag, and reports each failed check through
 * onAdError. requestAd creates a fresh SDK interstitial whose listener maps the receive, failure,
 * leave and close callbacks to ICustomEventListener events, and rejects non-chargeable ads outside
 * test mode. show relies on mInterstitial having been created by requestAd and shows the ad only
 * when canShow reports it ready. destroy detaches the SDK listener and drops both references.
 */
package com.talralin.ads.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.PinkiePie;
import com.talralin.ads.common.ICustomEventListener;
import com.talralin.ads.common.IntersCustomEvent;
import com.talralin.util.ADXLogUtil;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.fsn.cauly.CaulyAdInfoBuilder;

import java.util.Map;

public class CaulyInterstitialAd extends IntersCustomEvent {

	private static final String TAG = CaulyInterstitialAd.class.getSimpleName();
	/**
	 * Set only after the context passes the Activity check in loadAd.
	 */
	private Activity mActivity;
	private ICustomEventListener mCustomEventListener;
	private String mAdUnitId;
	private Boolean mTestMode = false;

    /**
     * Written fully qualified because this adapter class has the same simple name.
     */
    private com.fsn.cauly.CaulyInterstitialAd mInterstitial;

	private void requestAd() {
        ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", "Load");

		CaulyAdInfo adInfo = new CaulyAdInfoBuilder(mAdUnitId).build();
        // Each request gets a new SDK instance; the previous one is replaced without its listener
        // being cleared.
        mInterstitial = new com.fsn.cauly.CaulyInterstitialAd();
        mInterstitial.setAdInfo(adInfo);
        mInterstitial.setInterstialAdListener(new CaulyInterstitialAdListener() {

            @Override
            public void onFailedToReceiveInterstitialAd(com.fsn.cauly.CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {

                // Example: errorCode 200 gives "Failure, 200 (NO FILL)"; any other code gives
                // "Failure, <code>(<message>)".
                String messageFailure = "Failure, " + errorCode;

                // 200 and -200 both mean no fill
                if (errorCode == 200 || errorCode == -200) {
                    messageFailure += " (NO FILL)";
                } else {
                    messageFailure += "(" + errorMsg + ")";
                }

                ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", messageFailure);

                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdError();
                }
            }

            @Override
            public void onReceiveInterstitialAd(com.fsn.cauly.CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {

                // Same rule as the banner: a non-chargeable ad counts as an error unless test mode
                // is on.
                if (!isChargeableAd && !mTestMode) {
                    ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", "Failure, (This Ad is not charged.)");
                    if (mCustomEventListener != null) {
                        mCustomEventListener.onAdError();
                    }
                } else {
                    ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", "Success");
                    if (mCustomEventListener != null) {
                        PinkiePie.DianePie();
                    }
                }
            }

            @Override
            public void onLeaveInterstitialAd(com.fsn.cauly.CaulyInterstitialAd caulyInterstitialAd) {
                // Leaving the interstitial is reported as a click.
                ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", "Click");
                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdClicked();
                }
            }

            @Override
            public void onClosedInterstitialAd(com.fsn.cauly.CaulyInterstitialAd caulyInterstitialAd) {
                ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", "Closed");
                if (mCustomEventListener != null) {
                    mCustomEventListener.onAdClosed();
                }
            }
        });

        PinkiePie.DianePie();
	}

	@Override
	public void destroy() {
        ADXLogUtil.d(TAG, ":::destroy:::");
		mCustomEventListener = null;
        if (mInterstitial != null) {
			// The listener is detached from the SDK object before the reference is dropped, so
			// later SDK callbacks do not reach this adapter.
			mInterstitial.setInterstialAdListener(null);
			mInterstitial = null;
		}
	}

	@Override
	public void loadAd(Context context, Map<String, String> paramMap, ICustomEventListener customEventListener) {

        ADXLogUtil.d(TAG, ":::loadAd:::" + paramMap);
		mCustomEventListener = customEventListener;

		if (context == null) {
			if (mCustomEventListener != null) {
				mCustomEventListener.onAdError();
			}
			return;
		}

		// An application or service context fails here, because the interstitial needs an
		// Activity.
		if (!(context instanceof Activity)) {
			if (mCustomEventListener != null) {
				mCustomEventListener.onAdError();
			}
			return;
		}

		mActivity = (Activity) context;
        mAdUnitId = paramMap.get("app_code");

		// As in the banner, an earlier test_mode value stays if a later map omits the key.
		if (paramMap.containsKey("test_mode")) {
			mTestMode = Boolean.valueOf(paramMap.get("test_mode"));
		}

		if (TextUtils.isEmpty(mAdUnitId)) {
			if (mCustomEventListener != null) {
				mCustomEventListener.onAdError();
			}
			return;
		}

		PinkiePie.DianePie();
	}

	/**
	 * mInterstitial must already exist, so requestAd has to have run. The impression is reported
	 * right after show() returns, not from an SDK callback. If the ad is not ready, only a debug
	 * line is written and no listener event fires.
	 */
	@Override
	public void show() {
        ADXLogUtil.d(TAG, ":::show:::");
        if (mInterstitial.canShow()) {
            mInterstitial.show();
            ADXLogUtil.logAdapterEvent("Cauly", "InterstitialAd", "Impression");
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdImpression();
            }
        } else {
            ADXLogUtil.d(TAG, "Interstitial ad wasn't loaded yet.");
        }
	}

}
