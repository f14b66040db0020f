/*
 * Tests MyIabActivity, the no-ads purchase and rewards screen, under Robolectric. Each test resets
 * process state with TestProcess.reset, may seed AppSettings with a price, premium flag or reward
 * count, then opens the screen with setup. Billing events are driven into the
 * BillingClientLifecycle singleton through BillingTestSupport, and outcomes are read from
 * AppSettings, Application.isPremiumUser, toasts, dialogs and whether the screen is finishing. The
 * tests cover the labels, a failed purchase, purchases delivered while buying or restoring, and
 * the wait dialog for a reward.
 */
package com.bellatia.music.ui.activity;

import com.bellatia.music.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellatia.music.BillingTestSupport;
import com.bellatia.music.R;
import com.bellatia.music.billing.BillingClientLifecycle;
import com.bellatia.music.utils.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MyIabActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private MyIabActivity start() {
        return Robolectric.buildActivity(MyIabActivity.class).setup().get();
    }

    private static String text(MyIabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDescriptionCachedPriceRestoreAndRewardCount() {
        // The price is cached before the screen opens, so the button label shows it straight away.
        AppSettings.setPremiumPrice(context, "$1.99");
        AppSettings.setRewardCount(context, 1500);
        MyIabActivity activity = start();
        assertTrue(text(activity, R.id.my_iab_premium_description_tv).contains("• No ads"));
        assertEquals("No-ads ticket - $1.99", text(activity, R.id.purchase_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_iab_restore_container).getVisibility());
        // With 1500 stored, the label is expected to read 2,500, with a grouping separator.
        assertEquals("2,500", text(activity, R.id.my_iab_reward_count_tv));
    }

    @Test
    public void premiumUserWithNoCachedPriceSeesTitleAloneAndNoRestore() {
        // Premium set and no price cached: the button shows the title with no price, and restore
        // is hidden.
        AppSettings.setPremium(context, true);
        MyIabActivity activity = start();
        assertEquals("No-ads ticket", text(activity, R.id.purchase_button));
        assertEquals(View.GONE, activity.findViewById(R.id.my_iab_restore_container).getVisibility());
    }

    @Test
    public void buyingWithBillingUnavailableFailsAndCachesThePrice() throws Exception {
        MyIabActivity activity = start();
        // An OK result with details priced $1.99 is fed in by hand; the idle runs the UI updates
        // it posts.
        BillingClientLifecycle.getInstance(activity.getApplication()).onSkuDetailsResponse(BillingTestSupport.ok(),
                Collections.singletonList(BillingTestSupport.noAdsDetails("$1.99")));
        shadowOf(Looper.getMainLooper()).idle();
        // Billing is not available here, so the click fails: the user stays non-premium and the
        // screen stays open, with the price from the details still cached.
        activity.findViewById(R.id.purchase_button).performClick();
        assertEquals("$1.99", AppSettings.getPremiumPrice(context));
        assertEquals("No-ads ticket - $1.99", ((Button) activity.findViewById(R.id.purchase_button)).getText());
        assertFalse(AppSettings.isPremium(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchasePassedInMakesPremiumAndCloses() throws Exception {
        MyIabActivity activity = start();
        // A purchase handed to the billing lifecycle sets premium in both AppSettings and the
        // static Application flag, then closes the screen.
        BillingTestSupport.passPurchaseIn(BillingClientLifecycle.getInstance(activity.getApplication()));
        assertTrue(AppSettings.isPremium(context));
        assertTrue(Application.isPremiumUser);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreWithNoPurchaseShowsTheFailureToast() {
        MyIabActivity activity = start();
        // With no purchase on record, restore ends in the failure toast after the main looper is
        // idled.
        activity.findViewById(R.id.my_iab_restore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No purchase to restore was found.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isPremium(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoreWithAPurchasePassedInMakesPremium() throws Exception {
        MyIabActivity activity = start();
        activity.findViewById(R.id.my_iab_restore_button).performClick();
        // The purchase arrives after restore was pressed, so the success toast is shown as well as
        // premium being set.
        BillingTestSupport.passPurchaseIn(BillingClientLifecycle.getInstance(activity.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Premium is now active. Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.isPremium(context));
        assertTrue(Application.isPremiumUser);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rewardButtonWaitsWithAProgressDialogUntilCancelled() throws Exception {
        MyIabActivity activity = start();
        activity.findViewById(R.id.my_iab_reward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the load started at create failed, so the press starts another
        assertEquals(2, ShadowLog.getLogsForTag("MyIabActivity").stream()
                .filter(l -> l.msg.contains("onAdFailedToLoad")).count());
        // waitingForReward is private, so it is read through reflection; it is true while the
        // progress dialog is up.
        Field waiting = MyIabActivity.class.getDeclaredField("waitingForReward");
        waiting.setAccessible(true);
        assertTrue(waiting.getBoolean(activity));
        // Cancelling the dialog clears the flag, and no toast at all is shown.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(waiting.getBoolean(activity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
