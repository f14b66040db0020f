/*
 * Tests the billing lifecycle singleton in the Robolectric environment, where the client's setup
 * logs response code 3 and a purchase query leaves the live data unset. Each test clears the
 * process singletons, gets the lifecycle, registers a list as its purchase listener and drains the
 * main looper, so setup has finished before any assertion. Purchases reach the listener straight
 * from onPurchasesUpdated. The purchases and SKU-details live data change only after the looper
 * runs again.
 */
package com.bellatia.music.billing;

import com.bellatia.music.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.bellatia.music.BillingTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {

    /**
     * Each Purchase the lifecycle hands its listener; an empty update hands it null once.
     */
    private final List<Purchase> heard = new ArrayList<>();
    private BillingClientLifecycle lifecycle;

    @Before
    public void setUp() throws Exception {
        // Clearing the instance first makes getInstance build a new lifecycle, so create registers
        // this test's listener on an object no earlier test touched.
        TestProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        lifecycle = BillingClientLifecycle.getInstance(app);
        lifecycle.create(heard::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unavailableBillingLeavesTheUserUnpaid() {
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .anyMatch(l -> l.msg.startsWith("onBillingSetupFinished: 3")));
        lifecycle.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        // The query posts nothing here, so both values stay null rather than becoming empty.
        assertNull(lifecycle.purchases.getValue());
        assertNull(lifecycle.skuDetailsMap.getValue());
        assertTrue(heard.isEmpty());
        assertFalse(com.bellatia.music.utils.Application.isPremiumUser);
        lifecycle.destroy();
    }

    @Test
    public void purchasePassedInReachesTheListenerAsPurchased() throws Exception {
        BillingTestSupport.passPurchaseIn(lifecycle);
        assertEquals(1, heard.size());
        assertEquals(Purchase.PurchaseState.PURCHASED, heard.get(0).getPurchaseState());
        assertEquals("music_no_ads", heard.get(0).getSkus().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The live data is set by a posted task, so it matches the heard list only after the
        // looper runs.
        assertEquals(heard, lifecycle.purchases.getValue());
    }

    @Test
    public void emptyPurchaseListIsHeardOnceAsNull() {
        lifecycle.onPurchasesUpdated(BillingTestSupport.ok(), Collections.emptyList());
        assertEquals(Collections.singletonList(null), heard);
    }

    @Test
    public void skuPriceIsEmptyUntilDetailsArriveThenTheirPrice() throws Exception {
        // With no details loaded, getSkuPrice gives an empty string, not null; once details priced
        // $1.99 arrive, only music_no_ads has a price and any other SKU still gives empty.
        assertEquals("", lifecycle.getSkuPrice("music_no_ads"));
        lifecycle.onSkuDetailsResponse(BillingTestSupport.ok(),
                Collections.singletonList(BillingTestSupport.noAdsDetails("$1.99")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$1.99", lifecycle.getSkuPrice("music_no_ads"));
        assertEquals("", lifecycle.getSkuPrice("other"));
    }
}
