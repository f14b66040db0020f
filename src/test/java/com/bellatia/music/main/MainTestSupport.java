package com.bellatia.music.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.ui.adapter.MyLinearLayoutManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import mediastore.MediaStoreData;
import mediastore.MediaStoreProvider;

/** Issue-4 test helpers: a fresh process state, the media store, lists shown in a screen. */
public class MainTestSupport {

    /** Clears the singletons, registers the media store (filled from its data file when fill) and grants the audio permission. */
    public static Application setUp(boolean fill) throws Exception {
        for (Class<?> c : new Class<?>[]{playlist.PlaylistManager.class, database.DatabaseHelper.class,
                com.bellatia.music.db.RecentPlayHistoryTable.class, com.bellatia.music.db.MostPlayHistoryTable.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (fill) {
            MediaStoreData.fill(app.getContentResolver(), MediaStoreData.DEFAULT_FILE);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Shows the adapter as the screen's only view and lays it out. */
    public static RecyclerView show(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new MyLinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();
        return list;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
