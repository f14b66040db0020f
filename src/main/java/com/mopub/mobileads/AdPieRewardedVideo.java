/*
 * Adapts an AdPie rewarded video to the MoPub base ad lifecycle. MoPub calls checkAndInitializeSdk
 * and load, which read the app id and slot id from the server extras into shared fields, start the
 * AdPie SDK once, and create a RewardedVideoAd with this object as its listener. The AdPie
 * callbacks then pass load results to mLoadListener, and click, start, reward and dismissal events
 * to mInteractionListener, logging each through ADXLogUtil and MoPubLog. show is expected only
 * after a load, and onInvalidate destroys the current ad.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.PinkiePie;
import com.talralin.gdpr.ADXGDPR;
import com.talralin.util.ADXLogUtil;
import com.gomfactory.adpie.sdk.AdPieError;
import com.gomfactory.adpie.sdk.AdPieSDK;
import com.gomfactory.adpie.sdk.RewardedVideoAd;
import com.gomfactory.adpie.sdk.videoads.FinishState;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class AdPieRewardedVideo extends BaseAd implements RewardedVideoAd.RewardedVideoAdListener
{
    private static final String ADAPTER_NAME = "AdPieRewardedVideo";

    private static final String APP_ID_KEY = "app_id";
    private static final String SLOT_ID_KEY = "slot_id";

    /**
     * Holds only the latest ad: load destroys any earlier one before replacing it, and
     * onInvalidate clears it.
     */
    private RewardedVideoAd mRewardedVideoAd = null;
    /**
     * Set by extrasAreValid and null until valid extras arrive, so getAdNetworkId reports an empty
     * id before then.
     */
    private String mAppID;
    private String mSlotID;

    /**
     * Checks that the server extras carry both app_id and slot_id and, when they do, stores them
     * in mAppID and mSlotID; checkAndInitializeSdk and load both rely on that side effect.
     */
    private boolean extrasAreValid(Context context, AdData adData)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        final Map<String, String> extras = adData.getExtras();

        // An empty map fails here only when a load listener is set; with no listener it falls
        // through to the key check below, which also returns false.
        if (extras.isEmpty())
        {
            MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Server data is null or empty.");

            if (mLoadListener != null)
            {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return false;
            }
        }

        // Only the presence of the keys is checked, not their values.
        if (!extras.containsKey(APP_ID_KEY) || !extras.containsKey(SLOT_ID_KEY))
        {
            return false;
        }

        mAppID = extras.get(APP_ID_KEY);
        mSlotID = extras.get(SLOT_ID_KEY);

        return true;
    }

    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData)
    {
        // Initializes the SDK only when the extras are valid and it is not yet initialized;
        // returns true in every case, so invalid extras are left for load to report.
        if (extrasAreValid(launcherActivity, adData))
        {
            AdPieSDK sdk = AdPieSDK.getInstance();
            if (!sdk.isInitialized())
            {
                sdk.initialize(launcherActivity, mAppID);
            }
        }

        return true;
    }

    @Override
    protected String getAdNetworkId()
    {
        // Falls back to an empty string so log calls made before the slot id is known never pass
        // null.
        return mSlotID == null ? "" : mSlotID;
    }

    @Override
    protected LifecycleListener getLifecycleListener()
    {
        return null;
    }

    @Override
    protected void load(Context context, AdData adData)
    {
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Load");

        // Validation also refreshes mAppID and mSlotID from this request's extras before they are
        // used below.
        if (!extrasAreValid(context, adData))
        {
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // A stored consent result equal to the ordinal of the denied state skips the network
        // request and reports no fill instead.
        if ( ADXGDPR.getResultGDPR(context.getApplicationContext()) == ADXGDPR.ADXConsentState.ADXConsentStateDenied.ordinal() )
        {
            mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }

        // Destroys any ad from an earlier load before creating the new one, so only one AdPie ad
        // is held at a time.
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }

        mRewardedVideoAd = new RewardedVideoAd(context, mSlotID);
        // Registers this adapter so the onRewardedVideo callbacks below receive this ad's events.
        mRewardedVideoAd.setAdListener(this);

        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);

        mRewardedVideoAd.load();
    }

    @Override
    protected void onInvalidate()
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
    }

    @Override
    public void onRewardedVideoClicked()
    {
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Click");

        if (mInteractionListener != null)
        {
            mInteractionListener.onAdClicked();
        }

        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.CLICKED, ADAPTER_NAME);
    }

    @Override
    public void onRewardedVideoFailedToLoad(int errorCode)
    {
        // Every AdPie load failure becomes NETWORK_NO_FILL; the AdPie code and message are kept
        // only in the logs.
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Failure, " + errorCode + AdPieError.getMessage(errorCode));
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Failed to load AdPie rewarded video with message: " + AdPieError.getMessage(errorCode) + ". ErrorCode: " + errorCode);

        if (mLoadListener != null)
        {
            mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onRewardedVideoFinished(FinishState finishState)
    {
        // Only a COMPLETED finish grants the reward, sent as a success with an empty label and
        // amount 0; other finish states go straight to dismissal.
        if (finishState == FinishState.COMPLETED)
        {
            ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Reward");

            if (mInteractionListener != null)
            {
                mInteractionListener.onAdComplete(MoPubReward.success("", 0));
            }

            MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOULD_REWARD, ADAPTER_NAME, 0, "");
        }

        // Dismissal is reported for every finish state, and after the reward when there is one.
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Closed");
        if (mInteractionListener != null)
        {
            mInteractionListener.onAdDismissed();
        }
    }

    @Override
    public void onRewardedVideoLoaded()
    {
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Success");

        if (mLoadListener != null)
        {
            mLoadListener.onAdLoaded();
        }
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
    }

    @Override
    public void onRewardedVideoStarted()
    {
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Impression");

        if (mInteractionListener != null)
        {
            // The start of playback counts as both the shown event and the impression.
            mInteractionListener.onAdShown();
            mInteractionListener.onAdImpression();
        }

        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
    }

    @Override
    protected void show()
    {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);

        // Expects load to have created mRewardedVideoAd; an ad that has not finished loading is
        // reported as VIDEO_PLAYBACK_ERROR instead of being shown.
        if (mRewardedVideoAd.isLoaded())
        {
            PinkiePie.DianePieNull();
        }
        else
        {
            if (mInteractionListener != null)
            {
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            }
            MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
