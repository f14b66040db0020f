/*
 * Drives the list screens under Robolectric. Each step first idles the main looper, so posted
 * adapter and layout work has run before views are read. select long-presses rows to start
 * selection mode. drag runs a move through the list's ItemTouchHelper callback. answer fills in
 * and confirms the latest dialog.
 */
package com.bellatia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;


/** Shared steps of the genre, playlist and queue screen tests (set-up: TestProcess.setUp). */
public class ListScreensTestSupport {

    public static RecyclerView list(Activity activity) {
        // Without idling, pending layout may not have run yet, and view holders for the rows could
        // still be missing.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    /** Long-presses the rows at these positions, which starts the selection mode. */
    public static ActionMode select(Activity activity, int... positions) throws Exception {
        for (int position : positions) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // positions must be on screen.
            list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        }
        return TestProcess.actionMode(activity);
    }

    /** The drag through the list's ItemTouchHelper callback: whether the row may move, then the move. */
    public static boolean drag(Activity activity, int from, int to) throws Exception {
        RecyclerView list = list(activity);
        // The ItemTouchHelper is taken to be the list's first item decoration, and its private
        // mCallback is read by reflection.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field(ItemTouchHelper.class, "mCallback")
                .get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder source = list.findViewHolderForAdapterPosition(from);
        // A row with zero movement flags cannot be dragged, so onMove is never called for it; the
        // && stops there.
        return callback.getMovementFlags(list, source) != 0
                && callback.onMove(list, source, list.findViewHolderForAdapterPosition(to));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void answer(String text) {
        AlertDialog dialog = dialog();
        // A null text confirms without typing, for dialogs that have no text field.
        if (text != null) {
            TestProcess.editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the positive button's work finishes before the test checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField reaches private fields only after setAccessible(true).
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
