/*
 * Checks that an INSTALL_REFERRER broadcast sent on the application context is delivered to
 * CampaignTrackingReceiver, which afterwards reports the very referrer string the broadcast
 * carried.
 */
package com.bellatia.music.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void installReferrerReachesCampaignTracking() {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast Play sends after install; the manifest's receiver gets it.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=launch"));
        // Robolectric delivers broadcasts through the main looper, so it is idled before the
        // referrer is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=store&utm_campaign=launch", CampaignTrackingReceiver.getReferrer());
    }
}
