package com.bellatia.music;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellatia.music.billing.BillingClientLifecycle;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.db.RecentPlayHistoryTable;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.utils.Application;

import org.robolectric.util.ReflectionHelpers;

import database.DatabaseHelper;
import helper.BillingHelper;
import playlist.PlaylistManager;

/**
 * The process state a new app process starts with. The tests share one process, so each test
 * starts by clearing what earlier tests left in the singletons and static fields.
 */
public class TestProcess {

    public static void reset() {
        for (Class<?> c : new Class<?>[]{PlaylistManager.class, DatabaseHelper.class, RecentPlayHistoryTable.class,
                MostPlayHistoryTable.class, BillingClientLifecycle.class, BillingHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "database", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "openCount", 0);
        // Receivers of screens an earlier test left open must not hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MediaPlayerService.playerState.playbackState = Application.PlaybackState.NONE;
        MediaPlayerService.playerState.song = null;
        Application.playbackState = Application.PlaybackState.NONE;
        Application.isPremiumUser = false;
    }
}
