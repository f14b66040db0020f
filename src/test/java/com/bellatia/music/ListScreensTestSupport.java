package com.bellatia.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.core.data.Song;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import loader.SongLoader;
import mediastore.MediaStoreData;
import mediastore.MediaStoreProvider;
import playlist.PlaylistManager;

/** Shared set-up and steps of the genre, playlist and queue screen tests. */
public class ListScreensTestSupport {

    /** The media-store stand-in filled, audio permission granted, an empty queue. */
    public static Application setUp() throws Exception {
        TestProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreData.fill(app.getContentResolver(), MediaStoreData.DEFAULT_FILE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        return app;
    }

    public static ArrayList<Song> songs(long... ids) {
        SongLoader loader = new SongLoader(RuntimeEnvironment.getApplication().getContentResolver());
        ArrayList<Song> songs = new ArrayList<>();
        for (long id : ids) {
            songs.add(loader.getSongById(id));
        }
        return songs;
    }

    public static long[] ids(ArrayList<Song> songs) {
        return songs.stream().mapToLong(s -> s.songId).toArray();
    }

    public static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    /** Long-presses the rows at these positions, which starts the selection mode. */
    public static ActionMode select(Activity activity, int... positions) throws Exception {
        for (int position : positions) {
            list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        }
        return (ActionMode) field(activity.getClass(), "actionMode").get(activity);
    }

    /** The drag through the list's ItemTouchHelper callback: whether the row may move, then the move. */
    public static boolean drag(Activity activity, int from, int to) throws Exception {
        RecyclerView list = list(activity);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field(ItemTouchHelper.class, "mCallback")
                .get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder source = list.findViewHolderForAdapterPosition(from);
        return callback.getMovementFlags(list, source) != 0
                && callback.onMove(list, source, list.findViewHolderForAdapterPosition(to));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void answer(String text) {
        AlertDialog dialog = dialog();
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
