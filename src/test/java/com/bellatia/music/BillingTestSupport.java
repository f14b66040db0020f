package com.bellatia.music;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bellatia.music.billing.BillingClientLifecycle;

import java.util.Collections;

/** Test code for the premium tests: passes purchases in (TestProcess.reset clears the billing singletons). */
public class BillingTestSupport {

    /** A purchased, not yet acknowledged no-ads ticket, as Play hands it over. */
    public static Purchase noAdsPurchase() throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.bellatia.music\","
                + "\"productId\":\"music_no_ads\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature");
    }

    public static SkuDetails noAdsDetails(String price) throws Exception {
        return new SkuDetails("{\"productId\":\"music_no_ads\",\"type\":\"inapp\",\"price\":\"" + price
                + "\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"No ads\"}");
    }

    public static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /** Passes a purchase in through the lifecycle's own purchases-updated listener method. */
    public static void passPurchaseIn(BillingClientLifecycle lifecycle) throws Exception {
        lifecycle.onPurchasesUpdated(ok(), Collections.singletonList(noAdsPurchase()));
    }
}
