package com.bellatia.music.main;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.main.MainTestSupport.idle;
import static com.bellatia.music.main.MainTestSupport.show;
import static com.bellatia.music.main.MainTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.adapter.DetailsAdapter;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.SongPickListAdapter;
import com.bellatia.music.ui.adapter.TabOrderAdapter;
import com.bellatia.music.ui.view.TabOrderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import common.PageType;
import common.TabOrder;
import helper.ItemTouchViewHolder;
import settings.AppSettings;

/** The lists no screen shows yet: TabOrderView, DetailsAdapter, SongPickListAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListPartsTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestProcess.setUp(true);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void tabOrderSavesTheNewOrderWithUncheckedTabsAndKeepsOneTab() {
        TabOrderView view = new TabOrderView(activity);
        activity.setContentView(view);
        idle();
        RecyclerView list = view.findViewById(R.id.view_tab_order_recyclerview);
        // Row 1 is the second tab, Albums.
        assertEquals("Albums", text(list.getChildAt(1), R.id.title));

        list.getChildAt(1).findViewById(R.id.cardview).performClick();
        // the unchecked tab stays so when the rows are bound again and when a drag ends in place
        list.getAdapter().notifyDataSetChanged();
        idle();
        assertFalse(view.getTabOrder().get(1).isEnabled());
        ((ItemTouchViewHolder) list.getChildViewHolder(list.getChildAt(0))).onItemClear();
        idle();
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        ((TabOrderAdapter) list.getAdapter()).onItemMove(0, 2);
        assertEquals(Arrays.asList(PageType.ARTIST, PageType.SONG, PageType.GENRE, PageType.FOLDER, PageType.PLAYLIST),
                AppSettings.getPageTypes(activity));

        for (int i = 0; i < list.getChildCount(); i++) {
            ((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).setChecked(false);
        }
        // All boxes were unchecked one by one, yet exactly one tab stays enabled.
        int shown = 0;
        for (TabOrder tabOrder : view.getTabOrder()) {
            shown += tabOrder.isEnabled() ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void detailsShowTheirRowsAndAStaleCountLeavesTheMissingRowUnbound() {
        ArrayList<DetailsAdapter.DetailsItem> details = new ArrayList<>(Arrays.asList(
                new DetailsAdapter.DetailsItem("Title", "Morning Light"),
                new DetailsAdapter.DetailsItem("Artist", "The Lanterns")));
        DetailsAdapter adapter = new DetailsAdapter();
        adapter.setDetails(details);
        RecyclerView list = show(activity, adapter);
        assertEquals("The Lanterns", text(list.getChildAt(1), R.id.desc_tv));

        // The adapter's own list is changed, so after notifying it still lays out two rows,
        // leaving the second unbound, until updateList refreshes it to one.
        details.remove(1);
        adapter.notifyDataSetChanged();
        idle();
        assertEquals(2, list.getChildCount());
        adapter.updateList();
        idle();
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void songPickListsSongsWithAnArtistAroundTheAdSlotAndMovesTheChoice() {
        // An extra media-store row with artist <unknown>; the adapter's song count stays at 5 with
        // it present.
        ContentValues noArtist = new ContentValues();
        noArtist.put("title", "Voice Memo");
        noArtist.put("artist", "<unknown>");
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, noArtist);
        SongPickListAdapter adapter = new SongPickListAdapter(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        ArrayList<Song> picked = new ArrayList<>();
        adapter.setOnItemClickListener(picked::add);
        RecyclerView list = show(activity, adapter);

        assertEquals(5, adapter.getSongs().size());
        // Position 4 holds the ad slot, so every song after it sits one row lower and child 5
        // shows Paper Boats.
        assertEquals(MyHeaderRecyclerViewAdapter.NATIVE_AD_VIEW_TYPE, adapter.getItemViewType(4));
        assertEquals("Paper Boats", text(list.getChildAt(5), R.id.tv_title));

        // the active song's row was bound before it became active, so no row holds it yet
        adapter.setActiveSong(adapter.getSongs().get(2));
        // Clicking rows 0 then 5 reports two songs to the listener, the second being Paper Boats.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        list.getChildAt(5).findViewById(R.id.card_view).performClick();
        assertEquals("Paper Boats", picked.get(1).songName);
        // Row 0's radio stays unchecked after its click, and row 5 shows checked only once the
        // rows are bound again.
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radio_btn)).isChecked());
        adapter.notifyDataSetChanged();
        idle();
        assertTrue(((RadioButton) list.getChildAt(5).findViewById(R.id.radio_btn)).isChecked());
        // no selection in this list: a long press on the art does nothing
        assertTrue(list.getChildAt(1).findViewById(R.id.album_container).performLongClick());
    }
}
