/*
 * Robolectric tests of how FullPlayerIabBaseActivity reports billing outcomes, through the
 * PlayerScreen subclass, which records each callback in a list in call order. Buying before any
 * product details have arrived is reported as an error. Once details have arrived and the purchase
 * has started, the first purchase passed in goes to onPremiumPurchaseResult and a later one goes
 * to onPurchaseResult.
 */
package com.bellatia.music.ui.activity.base;

import com.bellatia.music.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.bellatia.music.BillingTestSupport;
import com.bellatia.music.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullPlayerIabBaseActivityTest {

    /** A full-player screen that buys; it keeps what the base reports. */
    public static class PlayerScreen extends FullPlayerIabBaseActivity {
        /**
         * Each list gains one entry per callback, so its size also counts the calls.
         */
        final List<Boolean> premiumResults = new ArrayList<>();
        final List<Boolean> purchaseResults = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before the base onCreate, which is where a theme has to be set to
            // take effect on the window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // billingClientLifecycle, which the tests feed directly, is only used after this call.
            initBillingClient();
        }

        @Override
        protected void onPremiumPurchaseResult(boolean isSuccess) {
            premiumResults.add(isSuccess);
        }

        @Override
        protected void onPurchaseResult(boolean isSuccess, @Nullable Purchase purchase) {
            purchaseResults.add(isSuccess);
        }

        @Override
        protected void onBillingError(int errorCode, String message) {
            errors.add(errorCode);
        }
    }

    private PlayerScreen screen;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        // setup() runs onCreate, so the billing client is set up before each test.
        screen = Robolectric.buildActivity(PlayerScreen.class).setup().get();
    }

    @Test
    public void buyingBeforeDetailsArriveIsABillingError() {
        screen.buyPremium();
        // With no details received, buyPremium reports error code 10 and no premium result.
        assertEquals(Collections.singletonList(10), screen.errors);
        assertTrue(screen.premiumResults.isEmpty());
    }

    @Test
    public void purchaseAfterBuyingGoesToThePremiumResultThenUpdatesToThePurchaseResult() throws Exception {
        // A successful details response with one product priced "$1.99" is fed in, as the billing
        // library would deliver it.
        screen.billingClientLifecycle.onSkuDetailsResponse(BillingTestSupport.ok(),
                Collections.singletonList(BillingTestSupport.noAdsDetails("$1.99")));
        // Runs whatever the response posted to the main looper, so the details are in place before
        // buyPremium.
        shadowOf(Looper.getMainLooper()).idle();
        screen.buyPremium();
        BillingTestSupport.passPurchaseIn(screen.billingClientLifecycle);
        // The first purchase after buying goes to the premium callback only.
        assertEquals(Collections.singletonList(true), screen.premiumResults);
        assertTrue(screen.purchaseResults.isEmpty());

        BillingTestSupport.passPurchaseIn(screen.billingClientLifecycle);
        // A later purchase goes to onPurchaseResult instead, and no error is reported at any
        // point.
        assertEquals(Collections.singletonList(true), screen.purchaseResults);
        assertTrue(screen.errors.isEmpty());
    }
}
