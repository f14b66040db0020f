/*
 * Gives the tests a small set of steps for driving screens: advancing the main looper, finding a
 * main-screen page and its RecyclerView, reading row titles, selecting rows, picking
 * selection-menu items and pressing dialog buttons. Every step that changes the UI ends with idle,
 * so the next lookup sees posted work and layout done. Lookups read only child views that are laid
 * out, so row indices are positions among the children on screen.
 */
package com.bellatia.music.main;

import com.bellatia.music.TestProcess;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bellatia.music.R;
import com.bellatia.music.ui.activity.MainActivity;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.view.MusicListPageView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import common.PageType;

import settings.AppSettings;

/** Test helpers: lists shown in a screen (set-up: TestProcess.setUp). */
public class MainTestSupport {

    public static void idle() {
        // Advances the paused main looper by two seconds and runs every task posted for that span;
        // work posted further ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Shows the adapter as the screen's only view and lays it out. */
    public static RecyclerView show(Activity activity, RecyclerView.Adapter<?> adapter) {
        // Builds a bare RecyclerView with the app's own layout manager and idles after setting it
        // as content, so rows are laid out before it is returned.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new MyLinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();
        return list;
    }

    public static String text(View row, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The main screen's page of this type, shown. */
    public static MusicListPageView page(MainActivity activity, PageType type) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Jumps without animation to the type's index in the current tab order; the pager is idled
        // before its children are searched.
        pager.setCurrentItem(AppSettings.getPageTypes(activity).indexOf(type), false);
        idle();
        // Matches children by page type, because a ViewPager holds only the pages near the current
        // one, in the order they were added; returns null if none matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            MusicListPageView page = (MusicListPageView) pager.getChildAt(i);
            if (page.getPageType() == type) {
                return page;
            }
        }
        return null;
    }

    public static RecyclerView list(MusicListPageView page) {
        return page.findViewById(R.id.recycler_view);
    }

    /** The titles of the rows laid out (ad slots have none). */
    public static List<String> titles(MusicListPageView page) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(page);
        // The RecyclerView's children are only the rows laid out, so a long list yields just the
        // titles that fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_tv);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Long-presses the first row given and taps the others' icons. */
    public static void select(MusicListPageView page, int... rows) {
        RecyclerView list = list(page);
        // rows must hold at least one index; the long-press on the card starts selection mode, and
        // each later row is added by tapping its album_container.
        list.getChildAt(rows[0]).findViewById(R.id.card_view).performLongClick();
        for (int i = 1; i < rows.length; i++) {
            list.getChildAt(rows[i]).findViewById(R.id.album_container).performClick();
        }
        idle();
    }

    /** Picks an item of the page's selection-mode menu. */
    public static void act(MusicListPageView page, int itemId) throws Exception {
        MenuBuilder menu = (MenuBuilder) TestProcess.actionMode(page).getMenu();
        // The menu is cast to MenuBuilder so the item runs as if the user chose it; flags 0
        // request its default handling.
        menu.performItemAction(menu.findItem(itemId), 0);
        idle();
    }

    /**
     * The latest dialog must be an androidx AlertDialog with that button; afterwards the looper is
     * idled so work the click posts has run.
     */
    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}
