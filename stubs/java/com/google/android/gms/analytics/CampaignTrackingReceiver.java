// Stand-in for Google Analytics' campaign receiver, which no registry here serves: it reads the
// install referrer from the broadcast and keeps it.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String value = intent.getStringExtra("referrer");
        if (value != null) {
            referrer = value;
        }
    }

    /** The last referrer received. */
    public static String getReferrer() {
        return referrer;
    }
}
