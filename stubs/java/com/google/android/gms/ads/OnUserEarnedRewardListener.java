// Stand-in for Google Mobile Ads, which no registry here serves: hears the reward of a shown
// rewarded ad. No ad ever loads here, so nothing calls it.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}
