package com.bellatia.music.ui.activity.base;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bellatia.music.billing.BillingClientLifecycle;

import java.util.Map;

import common.Logger;

/**
 * Base of the premium screen: buys and restores the no-ads ticket through the shared
 * BillingClientLifecycle and reports each outcome to the subclass.
 */
public abstract class BillingBaseActivity extends AppCompatActivity implements BillingClientLifecycle.PurchaseListener {

    public static final String SKU_NO_ADS = "music_no_ads";

    protected BillingClientLifecycle billingClientLifecycle;
    /** Set while a restore waits for the purchases query; its next update is the restore's. */
    private boolean restoring = false;

    protected void initBilling() {
        billingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
        billingClientLifecycle.create(this);
        // A failed query (billing unavailable) gives a null list, which reaches no PurchaseListener.
        billingClientLifecycle.purchasesEvent.observe(this, list -> {
            if (restoring && list == null) {
                restoring = false;
                onRestoreFinished(false);
            }
        });
    }

    public void purchaseNoAdsTicket() {
        Map<String, SkuDetails> skuDetailsMap = billingClientLifecycle.skuDetailsMap.getValue();
        SkuDetails skuDetails = skuDetailsMap == null ? null : skuDetailsMap.get(SKU_NO_ADS);
        if (skuDetails == null) {
            Logger.error("BillingBaseActivity", "purchaseNoAdsTicket: no details for " + SKU_NO_ADS);
            onPurchaseFinished(false, null);
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        if (billingClientLifecycle.launchBillingFlow(this, flowParams) != 0) {
            onPurchaseFinished(false, null);
        }
    }

    public void restorePurchases() {
        restoring = true;
        billingClientLifecycle.queryPurchases();
    }

    @Override
    public void onPurchaseChanged(@Nullable Purchase purchase) {
        boolean owned = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getSkus().contains(SKU_NO_ADS);
        if (restoring) {
            restoring = false;
            onRestoreFinished(owned);
        } else {
            onPurchaseFinished(owned, purchase);
        }
    }

    /** The held price of the no-ads ticket, "" before its details are known. */
    protected String getPriceText() {
        return billingClientLifecycle.getSkuPrice(SKU_NO_ADS);
    }

    protected abstract void onPurchaseFinished(boolean success, @Nullable Purchase purchase);

    protected abstract void onRestoreFinished(boolean success);

    @Override
    protected void onDestroy() {
        if (billingClientLifecycle != null) {
            billingClientLifecycle.destroy();
        }
        super.onDestroy();
    }
}
