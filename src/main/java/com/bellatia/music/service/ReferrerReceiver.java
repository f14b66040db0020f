/*
 * Forwards each broadcast, with the same context and intent, to a new Google Analytics
 * CampaignTrackingReceiver created on every call.
 */
package com.bellatia.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
 	public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

}
