/*
 * Drives the in-app purchase of the premium item from the full player screen and routes purchase
 * updates to subclass hooks. initBillingClient must run before buyPremium, otherwise buyPremium
 * only reports an error. buyPremium marks a purchase as pending and launches the billing flow. The
 * next onPurchaseChanged callback consumes that mark to choose between onPremiumPurchaseResult and
 * onPurchaseResult. The billing object is released in onDestroy before the superclass teardown.
 */
package com.bellatia.music.ui.activity.base;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bellatia.music.billing.BillingClientLifecycle;

import java.util.Map;

import common.Logger;

public abstract class FullPlayerIabBaseActivity extends FullPlayerBaseActivity implements BillingClientLifecycle.PurchaseListener {

    private static final String TAG = "FullPlayerIabBaseActivity";

    /**
     * Set just before the billing flow is launched, so the next purchase callback is taken as the
     * answer to buyPremium; that callback clears it whatever purchase it carries.
     */
    private boolean buyPending = false;
    protected BillingClientLifecycle billingClientLifecycle;

    public void buyPremium() {
        if (billingClientLifecycle == null) {
            onBillingError(10, "billingClientLifecycle is null");
            return;
        }

        Logger.info(TAG, "buyPremium");
        // A null map or a missing entry for the premium item stops the purchase with an error,
        // before buyPending is touched.
        Map<String, SkuDetails> skuDetailsMap = billingClientLifecycle.skuDetailsMap.getValue();
        if (skuDetailsMap != null) {
            SkuDetails skuDetails = skuDetailsMap.get("music_no_ads");
            if (skuDetails == null) {
                onBillingError(10, "skuDetails is null");
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            buyPending = true;
            billingClientLifecycle.launchBillingFlow(this, flowParams);
        } else {
            onBillingError(10, "skuDetails map is null");
        }
    }

    @Override
    public void onPurchaseChanged(Purchase purchase) {
        Logger.info(TAG, "onHandlePurchase: " + purchase);
        if (buyPending) {
            buyPending = false;
            // A null purchase, or any state other than PURCHASED, is reported as failure.
            onPremiumPurchaseResult(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        } else {
            if (purchase != null) {
                onPurchaseResult(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED, purchase);
            } else {
                onPurchaseResult(false, null);
            }
        }
    }

    protected void onPremiumPurchaseResult(boolean isSuccess) {}
    protected abstract void onPurchaseResult(boolean isSuccess, @Nullable Purchase purchase);

    protected void disconnectBilling() {
        if (billingClientLifecycle == null) {
            onBillingError(7, "BillingClientLifecycle is null");
            return;
        }

        billingClientLifecycle.queryPurchases();
    }

    protected void initBillingClient() {
        if (billingClientLifecycle == null) {
            // The first call creates the client and passes this activity, which implements
            // PurchaseListener; later calls only query purchases again through disconnectBilling.
            billingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
            billingClientLifecycle.create(this);
        } else {
            disconnectBilling();
        }
    }

    @Override
    protected void onDestroy() {
        if (billingClientLifecycle != null) {
            billingClientLifecycle.destroy();
        }
        super.onDestroy();
    }

    protected void onBillingError(int errorCode, String message) {
        Logger.error(TAG, "onError, errorCode: " + errorCode + ", message: " + message);
    }
}
