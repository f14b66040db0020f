package com.bellatia.music.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mediastore.MediaStoreData;
import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void records() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreData.fill(context.getContentResolver(), MediaStoreData.DEFAULT_FILE);
        RecentPlayHistoryTable.recordPlay(context, 3, System.currentTimeMillis());
        assertEquals(1, RecentPlayHistoryTable.getInstance(context).getRecentPlayedSongList(context, 7).size());
        assertEquals("Blue Hours", RecentPlayHistoryTable.getInstance(context).getRecentPlayedSongList(context, 7).get(0).songName);
    }
}
