/*
 * Tests BDRingtone against a seeded media store from TestProcess.mediaStore(true). rows() reads
 * rows back as "id:is_ringtone:_data" strings, so each assertion checks the flag and the stored
 * path together. The cases are flagging an existing song, inserting a missing row with
 * scopedStorage on and off, and two calls that must report failure. tearDown restores the flag.
 */
package com.bellatia.libjee.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bellatia.music.TestProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class BDRingtoneTest {
    /**
     * Captured per test instance so tearDown can undo whatever a test set.
     */
    private final boolean scopedStorage = FeatureFlags.scopedStorage;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = TestProcess.mediaStore(true).getContentResolver();
    }

    @After
    public void tearDown() {
        FeatureFlags.scopedStorage = scopedStorage;
    }

    /**
     * Builds a song's content URI by appending its id to the external audio URI.
     */
    private static Uri song(long id) {
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /** The ringtone flag and path of the rows that match, in id order. */
    private String rows(String selection) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "is_ringtone", "_data"}, selection, null, "_id")) {
            while (c.moveToNext()) {
                rows.append(c.getLong(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2)).append(' ');
            }
        }
        // Rows are joined with spaces and trimmed, so no match gives "" and one match has no
        // trailing space.
        return rows.toString().trim();
    }

    @Test
    public void songOfTheMediaStoreIsFlagged() {
        assertTrue(BDRingtone.setRingtoneFromUri(RuntimeEnvironment.getApplication(), song(3), true));
        // Only row 3 is flagged, and its path is unchanged.
        assertEquals("3:1:/storage/emulated/0/Music/Mira/blue_hours.mp3", rows("is_ringtone=1"));
    }

    @Test
    public void missingRowIsInsertedThenFlagged() {
        FeatureFlags.scopedStorage = true;
        // With scopedStorage on, the missing row is inserted under its own id, 42, and carries no
        // path, so _data reads null.
        assertTrue(BDRingtone.setRingtoneFromUri(RuntimeEnvironment.getApplication(), song(42), true));
        assertEquals("42:1:null", rows("_id>5"));

        FeatureFlags.scopedStorage = false;
        assertTrue(BDRingtone.setRingtoneFromUri(RuntimeEnvironment.getApplication(), song(77), true));
        // With scopedStorage off, the new row gets the next free id, 43, not 77, and stores the
        // song URI string as its _data.
        assertEquals("43:1:" + song(77), rows("_id>42"));
    }

    @Test
    public void failedUpdateOrNoUriIsNotDone() {
        FeatureFlags.scopedStorage = false;
        Uri image = Uri.parse("content://media/external/images/media/3");
        // An images URI is not an audio row, so the update fails and the call returns false.
        assertFalse(BDRingtone.setRingtoneFromUri(RuntimeEnvironment.getApplication(), image, true));
        assertFalse(BDRingtone.setMusicAsRingtone(RuntimeEnvironment.getApplication(), null, 3, true));
        // Neither failed call may leave any row flagged.
        assertEquals("", rows("is_ringtone=1"));
    }
}
