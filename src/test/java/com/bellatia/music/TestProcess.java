package com.bellatia.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellatia.music.billing.BillingClientLifecycle;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.db.RecentPlayHistoryTable;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.utils.Application;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import helper.BillingHelper;
import loader.SongLoader;
import mediastore.MediaStoreData;
import mediastore.MediaStoreProvider;
import playlist.PlaylistManager;

/**
 * The process state a new app process starts with. The tests share one process, so each test
 * starts by clearing what earlier tests left in the singletons and static fields. Also the steps
 * every test set-up shares: the media-store stand-in, the audio permission, songs by id.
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

    /** A fresh process with the media-store stand-in registered, filled from its data file when fill. */
    public static android.app.Application mediaStore(boolean fill) throws Exception {
        reset();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (fill) {
            MediaStoreData.fill(app.getContentResolver(), MediaStoreData.DEFAULT_FILE);
        }
        return app;
    }

    /** mediaStore(fill) with the audio permission granted. */
    public static android.app.Application setUp(boolean fill) throws Exception {
        android.app.Application app = mediaStore(fill);
        grantAudio();
        return app;
    }

    public static void grantAudio() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    public static Song song(long id) {
        return new SongLoader(RuntimeEnvironment.getApplication().getContentResolver()).getSongById(id);
    }

    public static ArrayList<Song> songs(long... ids) {
        ArrayList<Song> songs = new ArrayList<>();
        for (long id : ids) {
            songs.add(song(id));
        }
        return songs;
    }

    public static long[] ids(List<Song> songs) {
        return songs.stream().mapToLong(s -> s.songId).toArray();
    }

    /** The selection mode a screen or page keeps in its field actionMode, or null. */
    public static ActionMode actionMode(Object owner) {
        return ReflectionHelpers.getField(owner, "actionMode");
    }

    /** The first text field in the view or below it. */
    public static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
