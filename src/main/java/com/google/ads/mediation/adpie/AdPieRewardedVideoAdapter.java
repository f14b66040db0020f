/*
 * Adapts AdPie rewarded video ads to the mediation Adapter and MediationRewardedAd interfaces, and
 * serves as its own AdPie listener. Both initialize and loadRewardedAd read app_id and slot_id
 * from a JSON server parameter and initialize the AdPie SDK if it is not yet initialized. A load
 * creates a RewardedVideoAd bound to the stored activity. When it succeeds, this object goes to
 * the load callback, and the ad callback returned from that call then receives start, reward and
 * close events. showAd depends on both the loaded ad and that stored callback.
 */
package com.google.ads.mediation.adpie;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.PinkiePie;
import com.talralin.util.ADXLogUtil;
import com.gomfactory.adpie.sdk.AdPieError;
import com.gomfactory.adpie.sdk.AdPieSDK;
import com.gomfactory.adpie.sdk.RewardedVideoAd;
import com.gomfactory.adpie.sdk.videoads.FinishState;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.List;

import org.json.JSONObject;

public class AdPieRewardedVideoAdapter extends Adapter implements MediationRewardedAd, RewardedVideoAd.RewardedVideoAdListener {

    private static final String TAG = "AdPieRewardedVideoAdapter";

    /**
     * Taken from the initialize context or, failing that, from the load configuration's context.
     * Each RewardedVideoAd is created with it.
     */
    private Activity activity;
    private RewardedVideoAd rewardedVideoAd;

    private String appId;
    private String slotId;
    /**
     * Saved by loadRewardedAd so that the AdPie load results, which arrive later, can report
     * success or failure.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;
    /**
     * Returned by loadCallback.onSuccess and null until a load succeeds. The playback handlers and
     * showAd check it before use.
     */
    private MediationRewardedAdCallback rewardedAdCallback;

    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = AdPieSDK.getInstance().getVersion();
        // Splits on dots and uses the first three parts. For example, "5.1.2" gives 5.1.2, while a
        // string with fewer than three parts falls through to 0.0.0.
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);
            return new VersionInfo(major, minor, micro);
        }

        String logString = String.format("Unexpected SDK version format: %s.Returning 0.0.0 for SDK version.", versionString);
        Log.w(TAG, logString);

        return new VersionInfo(0, 0, 0);
    }

    @Override
    public VersionInfo getVersionInfo() {
        String versionString = AdPieSDK.getInstance().getVersion() + ".0";
        String[] splits = versionString.split("\\.");

        if (splits.length >= 4) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]) * 100 + Integer.parseInt(splits[3]);
            return new VersionInfo(major, minor, micro);
        }

        String logString = String.format("Unexpected adapter version format: %s.Returning 0.0.0 for adapter version.", versionString);
        Log.w(TAG, logString);

        return new VersionInfo(0, 0, 0);
    }

    @Override
    public void initialize(final Context context, final InitializationCompleteCallback callback, List<MediationConfiguration> mediationConfigurations) {
        // Bail out if the current context is not an Activity.
        if (!(context instanceof Activity)) {
            callback.onInitializationFailed("SDK requires an Activity context to initialize");
            return;
        }

        // Kept so that loadRewardedAd can build the RewardedVideoAd from it.
        activity = (Activity) context;

        String adPieParam = "";
        // Reads the parameter string from REWARDED configurations. If there are several, the last
        // one wins.
        for (MediationConfiguration configuration : mediationConfigurations) {
            if (configuration.getFormat() == AdFormat.REWARDED) {
                adPieParam = configuration.getServerParameters().getString("parameter");
            }
        }

        try {
            // A malformed JSON string, or a missing app_id or slot_id key, fails initialization
            // without touching the SDK.
            JSONObject jsonParams = new JSONObject(adPieParam);
            appId = jsonParams.getString("app_id");
            slotId = jsonParams.getString("slot_id");
        } catch (Exception e) {
            Log.w(TAG, "Parameters are invalid.");
            callback.onInitializationFailed("Parameters are invalid.");
            return;
        }

        // If the SDK is already initialized, success is reported at once; otherwise the result
        // waits for AdPie's completion callback.
        if (!AdPieSDK.getInstance().isInitialized()) {
            AdPieSDK.getInstance().initialize(context, appId, new AdPieSDK.OnInitializedListener() {
                @Override
                public void onCompleted(boolean isSuccess) {
                    if (isSuccess) {
                        callback.onInitializationSucceeded();
                    } else {
                        callback.onInitializationFailed("Initialization failed");
                    }
                }
            });
        } else {
            callback.onInitializationSucceeded();
        }
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        // Save the callback object.
        loadCallback = callback;

        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Load");

        // Parse the parameters from the server.
        try {
            // Parsed again on each load, so appId and slotId reflect this ad's configuration and
            // overwrite the values stored by initialize.
            String adPieParam = mediationRewardedAdConfiguration.getServerParameters().getString("parameter");
            JSONObject jsonParams = new JSONObject(adPieParam);
            appId = jsonParams.getString("app_id");
            slotId = jsonParams.getString("slot_id");
        } catch (Exception e) {
            Log.w(TAG, "Parameters are invalid.");
            loadCallback.onFailure("Parameters are invalid.");
            return;
        }

        try {
            // Falls back to the load context only when initialize stored no activity. Any
            // exception here is ignored, and activity may stay null.
            if (activity == null && mediationRewardedAdConfiguration.getContext() instanceof Activity) {
                activity = (Activity) mediationRewardedAdConfiguration.getContext();
            }
        } catch (Exception e) {
        }

        if (!AdPieSDK.getInstance().isInitialized()) {
            AdPieSDK.getInstance().initialize(activity, appId, new AdPieSDK.OnInitializedListener() {
                @Override
                public void onCompleted(boolean isSuccess) {
                    // Ad creation is posted to the main looper and runs whether or not
                    // initialization reported success.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            rewardedVideoAd = new RewardedVideoAd(activity, slotId);
                            rewardedVideoAd.setAdListener(AdPieRewardedVideoAdapter.this);

                            // An ad that already reports loaded is returned at once. Otherwise
                            // load() starts a request whose result arrives in
                            // onRewardedVideoLoaded or onRewardedVideoFailedToLoad.
                            if (rewardedVideoAd.isLoaded()) {
                                rewardedAdCallback = loadCallback.onSuccess(AdPieRewardedVideoAdapter.this);
                                ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Success");
                            } else {
                                rewardedVideoAd.load();
                            }
                        }
                    });
                }
            });
        } else {
            // Same creation steps as the posted runnable, run directly because the SDK is already
            // initialized.
            rewardedVideoAd = new RewardedVideoAd(activity, slotId);
            rewardedVideoAd.setAdListener(AdPieRewardedVideoAdapter.this);

            if (rewardedVideoAd.isLoaded()) {
                rewardedAdCallback = loadCallback.onSuccess(AdPieRewardedVideoAdapter.this);
                ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Success");
            } else {
                rewardedVideoAd.load();
            }
        }
    }

    // ==============================================================================================
    // RewardedVideoAdListener implementation
    // ==============================================================================================

    @Override
    public void onRewardedVideoLoaded() {
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Success");
        // Stores the callback that onSuccess returns. Until it is set, the null checks drop
        // playback events.
        rewardedAdCallback = loadCallback.onSuccess(AdPieRewardedVideoAdapter.this);
    }

    @Override
    public void onRewardedVideoStarted() {
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Impression");
        if (rewardedAdCallback != null) {
            // Each start reports opened, video start and impression, in that order.
            rewardedAdCallback.onAdOpened();
            rewardedAdCallback.onVideoStart();
            rewardedAdCallback.reportAdImpression();
        }
    }

    @Override
    public void onRewardedVideoFinished(FinishState finishState) {
        // Only a COMPLETED finish grants a reward: onVideoComplete, then a single item of type
        // "reward" with amount 1. Other finish states go straight to closing.
        if (finishState == FinishState.COMPLETED) {
            ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Reward");
            if (rewardedAdCallback != null) {
                rewardedAdCallback.onVideoComplete();
                rewardedAdCallback.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        return "reward";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
            }
        }

        // Close is reported for every finish state, after any reward.
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Closed");
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdClosed();
        }
    }

    @Override
    public void onRewardedVideoClicked() {
        // Clicks are only logged and are not forwarded to the ad callback.
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Click");
    }

    @Override
    public void onRewardedVideoFailedToLoad(int errorCode) {
        // The log line joins the numeric code with AdPie's message for that code.
        ADXLogUtil.logEvent("AdPie", "RewardedVideo", "Failure, " + errorCode + AdPieError.getMessage(errorCode));
        if (loadCallback != null) {
            loadCallback.onFailure("Failed to load ad from AdPie.");
        }
    }

    // ==============================================================================================
    // Mediation Rewarded ad Implementation
    // ==============================================================================================

    @Override
    public void showAd(Context context) {
        // Plays only a loaded ad. Without one, the failure goes through rewardedAdCallback, and
        // nothing is reported if no load has succeeded yet, since that callback is still null.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            PinkiePie.DianePieNull();
        } else {
            if (rewardedAdCallback != null) {
                rewardedAdCallback.onAdFailedToShow("No ad to show.");
            }
        }
    }
}
