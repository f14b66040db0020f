// Stand-in for Google Mobile Ads, which no registry here serves: the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    String getType();

    int getAmount();
}
