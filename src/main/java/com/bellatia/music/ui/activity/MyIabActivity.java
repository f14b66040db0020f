/*
 * Premium screen offering a paid no-ads ticket, purchase restore and a rewarded ad. Billing comes
 * from BillingBaseActivity. On success, onPurchaseFinished and onRestoreFinished set premium in
 * both AppSettings and Application and close the screen. The rewarded ad is preloaded in onCreate
 * when enabled and the user is not premium. A button press shows it if ready; otherwise it sets
 * waitingForReward, shows a cancellable progress dialog and starts a load, and onAdLoaded shows
 * the ad. Earning a reward records it through AppSettings.addReward and closes the activity. A
 * reward price query updates the displayed reward count on the UI thread.
 */
package com.bellatia.music.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.ui.activity.base.BillingBaseActivity;
import com.bellatia.music.utils.Application;

import helper.BillingHelper;
import helper.NumberUtil;

import common.Logger;

import settings.AppSettings;

public class MyIabActivity extends BillingBaseActivity implements View.OnClickListener {

    private ViewGroup premiumContainer;
    private Button purchaseButton;
    private TextView descriptionView, rewardCountView;
    /**
     * Null means no ad is ready; it is cleared after dismissal and on load or show failure, so
     * each loaded ad is shown at most once.
     */
    private RewardedAd rewardedAd;
    /**
     * Set when the reward button is pressed with no ad ready; cleared on cancel or when onAdLoaded
     * shows the ad.
     */
    private boolean waitingForReward = false;
    private Handler handler = new Handler();

    /**
     * The parsed count is stored, and the view shows it plus 1000: a price string of "250" stores
     * 250 and displays the formatted 1250. onCreate shows the same sum from the stored value until
     * this runs.
     */
    private void applyRewardCount(String rewardPriceStr) {
        int rewardCount = NumberUtil.parseInt(rewardPriceStr, 0);
        AppSettings.setRewardCount(getApplicationContext(), rewardCount);
        rewardCountView.setText(NumberUtil.formatNumber(String.valueOf(rewardCount + 1000)));
    }

    /**
     * Each call starts a new load; the result arrives only through the callback below.
     */
    private void loadRewardedAd() {
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Logger.d("MyIabActivity", "[RewardedAd] onAdFailedToLoad: " + loadAdError);
                        // A null rewardedAd makes isRewardedAdLoaded false, so the next button
                        // press starts a new load and waits for it.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAdLoaded) {
                        super.onAdLoaded(rewardedAdLoaded);
                        Logger.d("MyIabActivity", "[RewardedAd] onAdLoaded");
                        rewardedAd = rewardedAdLoaded;
                        // The full-screen callback is attached before the ad can be shown,
                        // including the immediate show below.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                Logger.d("MyIabActivity", "[RewardedAd] onAdDismissedFullScreenContent");
                                rewardedAd = null;
                                // After dismissal either a toast announces completion or the next
                                // ad is preloaded, so a later press can show at once.
                                if (AppSettings.isRewardCompleted(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(), R.string.toast_auto_purchasing, Toast.LENGTH_LONG).show();
                                } else {
                                    loadRewardedAd();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                Logger.d("MyIabActivity", "[RewardedAd] onAdFailedToShowFullScreenContent: " + adError);
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                Logger.d("MyIabActivity", "[RewardedAd] onAdImpression");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                Logger.d("MyIabActivity", "[RewardedAd] onAdShowedFullScreenContent");
                            }
                        });
                        // A press made while loading is answered here: the progress dialog closes
                        // and the ad shows without a second press.
                        if (waitingForReward) {
                            DialogUtils.dismissProgressDialog();
                            waitingForReward = false;
                            showRewardedAd();
                        }
                    }
                });
    }

    private boolean isRewardedAdLoaded() {
        return rewardedAd != null;
    }

    private void showRewardedAd() {
        // Does nothing when no ad is ready; callers handle that case themselves.
        if (isRewardedAdLoaded()) {
            rewardedAd.show(MyIabActivity.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    Logger.d("MyIabActivity", "onUserEarnedReward" +
                            ", type: " + rewardItem.getType() +
                            ", amount: " + rewardItem.getAmount());

                    ((Application) getApplication()).logEvent("get_reward", null, 0);
                    // The reward is recorded before the activity finishes.
                    AppSettings.addReward(getApplicationContext());

                    finish();
                }
            });
        }
    }

    private void startRewardLoad() {
        Logger.d("MyIabActivity", "startRewardLoad");
        loadRewardedAd();
    }

    @Override
    public void onClick(View v) {
        // Each button logs an analytics event before acting.
        switch (v.getId()) {
            case R.id.purchase_button:
                ((Application) getApplication()).logEvent("my_iab", "button_purchse_premium", 0);
                purchaseNoAdsTicket();
                break;
            case R.id.my_iab_restore_button:
                ((Application) getApplication()).logEvent("my_iab", "button_premium_restore", 0);
                restorePurchases();
                break;
            case R.id.my_iab_reward_button:
                ((Application) getApplication()).logEvent("my_iab", "button_reward", 0);
                if (isRewardedAdLoaded()) {
                    showRewardedAd();
                } else {
                    // The flag is set before the load starts, so onAdLoaded sees it even if
                    // loading completes quickly.
                    waitingForReward = true;
                    DialogUtils.showProgressDialog(MyIabActivity.this,
                            null,
                            getString(R.string.toast_loading_data),
                            true,
                            true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling clears only the flag; the load continues and its
                                    // ad is kept for the next press instead of popping up.
                                    waitingForReward = false;
                                }
                            });
                    startRewardLoad();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("MyIabActivity", "onCreate");
        setContentView(R.layout.activity_my_iab);

        Toolbar toolbar = findViewById(R.id.my_iab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Billing is set up before the purchase and restore buttons are wired to it.
        initBilling();

        descriptionView = findViewById(R.id.my_iab_premium_description_tv);
        String desc = getString(R.string.noads_ticket_desc) + "\n\n"
                + "• " + getString(R.string.no_ads) + "\n"
                + "• " + getString(R.string.crop_album_art) + "\n"
                + "• " + getString(R.string.reflection_artist_view);
        descriptionView.setText(desc);

        purchaseButton = findViewById(R.id.purchase_button);
        String priceFmt = getString(R.string.noads_ticket_title);
        // The stored price comes from the last failed purchase attempt; an empty string leaves the
        // title without a price.
        String purchasePriceStr = AppSettings.getPremiumPrice(getApplicationContext());
        String purchaseButtonText;
        if (purchasePriceStr.length() > 0) {
            purchaseButtonText = priceFmt + " - " + purchasePriceStr;
        } else {
            purchaseButtonText = priceFmt;
        }
        purchaseButton.setText(purchaseButtonText);
        purchaseButton.setOnClickListener(this);
        // Premium users get no restore option, and its listener is attached only otherwise.
        if (AppSettings.isPremium(getApplicationContext())) {
            findViewById(R.id.my_iab_restore_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.my_iab_restore_button).setOnClickListener(this);
        }

        premiumContainer = findViewById(R.id.my_iab_premium_container);
        // Visibility follows an application-wide static flag.
        premiumContainer.setVisibility(Application.premiumSectionVisible ? View.VISIBLE : View.GONE);

        rewardCountView = findViewById(R.id.my_iab_reward_count_tv);
        rewardCountView.setText(String.valueOf(1000 + AppSettings.getRewardCount(getApplicationContext())));

        findViewById(R.id.my_iab_reward_button).setOnClickListener(this);
        // When disabled or premium, the rewarded section is hidden and no ad is loaded.
        if (!Application.rewardAdEnabled || AppSettings.isPremium(getApplicationContext())) {
            findViewById(R.id.my_iab_admob_rewarded_youtube_container).setVisibility(View.GONE);
        } else {
            startRewardLoad();
        }
        // The price callback may run off the UI thread, so it goes through the UI-thread wrapper.
        BillingHelper.getInstance(this).queryRewardPrice(s -> updateRewardCountOnUiThread(s));
    }

    @Override
    protected void onDestroy() {
        Logger.d("MyIabActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.d("MyIabActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.d("MyIabActivity", "onResume");
        super.onResume();
    }

    @Override
    public void purchaseNoAdsTicket() {
        // The event is logged after the superclass starts the purchase.
        super.purchaseNoAdsTicket();
        ((Application) getApplication()).logEvent("my_iab", "buy_no_ads_ticket", 1);
    }

    @Override
    protected void onPurchaseFinished(boolean success, @Nullable Purchase purchase) {
        if (success) {
            Toast.makeText(this, R.string.premium_purchased, Toast.LENGTH_LONG).show();

            AppSettings.setPremium(getApplicationContext(), true);
            Application.isPremiumUser = true;

            finish();
        } else {
            // On failure the current price text is fetched, saved for the next onCreate, and shown
            // on the button.
            String purchaseButtonPrice = getPriceText();
            if (purchaseButtonPrice.startsWith("\u20A9")) { // Won
                // The leading sign is removed and the suffix is appended, so the price reads with
                // the unit after the number.
                purchaseButtonPrice = purchaseButtonPrice.replace("\u20A9", "") + "원";
            }
            AppSettings.setPremiumPrice(getApplicationContext(), purchaseButtonPrice);
            String priceFmt = getString(R.string.noads_ticket_title);
            String purchaseButtonText;
            if (purchaseButtonPrice.length() > 0) {
                purchaseButtonText = priceFmt + " - " + purchaseButtonPrice;
            } else {
                purchaseButtonText = priceFmt;
            }
            purchaseButton.setText(purchaseButtonText);
        }
    }

    @Override
    protected void onRestoreFinished(boolean success) {
        if (success) {
            Toast.makeText(this, R.string.premium_purchased, Toast.LENGTH_LONG).show();

            AppSettings.setPremium(getApplicationContext(), true);
            Application.isPremiumUser = true;

            finish();
        } else {
            Toast.makeText(this, R.string.premium_restoring_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void updateRewardCountOnUiThread(final String rewardPriceStr) {
        // Posts applyRewardCount to the UI thread, because it writes to a view.
        runOnUiThread(() -> applyRewardCount(rewardPriceStr));
    }
}
