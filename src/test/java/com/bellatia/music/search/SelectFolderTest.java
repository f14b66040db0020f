/*
 * Tests SelectFolderActivity under Robolectric, with TestProcess.setUp filling a media store whose
 * songs sit in three folders. open builds a screen, records its controller and idles so folder
 * loading completes. tearDown closes those screens and sets the static
 * FeatureFlags.storageVolumesEnabled back to true, since one test turns it off. rows reports each
 * list child's title, description and checkbox state. The tests cover the folder listing,
 * path-based naming when storage volumes are off, checked folders kept in AppSettings across
 * screens, and the choose-folder button.
 */
package com.bellatia.music.search;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.main.MainTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.main.MainTestSupport;
import com.bellatia.music.ui.activity.SelectFolderActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import playlist.PlaylistManager;
import settings.AppSettings;
import util.FeatureFlags;

/** The music-folder screen on the media-store stand-in (folders Download/, Music/Lanterns/, Music/Mira/). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SelectFolderTest {

    private Application app;
    /**
     * JUnit makes a new test instance per test, so this list starts empty each time without a
     * static reset.
     */
    private final List<ActivityController<SelectFolderActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestProcess.setUp(true);
    }

    @After
    public void tearDown() {
        opened.forEach(ActivityController::close);
        // The flag is static and outlives the test, so it is put back for whatever runs next.
        FeatureFlags.storageVolumesEnabled = true;
    }

    private SelectFolderActivity open() {
        opened.add(Robolectric.buildActivity(SelectFolderActivity.class).setup());
        // The controller just added is the last in the list.
        SelectFolderActivity activity = opened.get(opened.size() - 1).get();
        MainTestSupport.idle();
        return activity;
    }

    private static RecyclerView list(SelectFolderActivity activity) {
        MainTestSupport.idle();
        return activity.findViewById(R.id.recycler_view);
    }

    /** Each row as "title | description | checked". */
    private static List<String> rows(SelectFolderActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.title_tv) + " | " + text(row, R.id.desc_tv) + " | "
                    + ((CheckBox) row.findViewById(R.id.check)).isChecked());
        }
        return rows;
    }

    @Test
    public void listsEachFolderWithItsSongCountAndPath() {
        // Even with every song queued, this screen keeps the player sheet hidden.
        PlaylistManager.getInstance(app).addToQueue(new loader.SongLoader(app.getContentResolver()).loadSongs());
        SelectFolderActivity activity = open();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.getBottomSheetState());
        assertEquals(Arrays.asList(
                "Download | 1 song  •  /My device/Download | false",
                "Lanterns | 2 songs  •  /My device/Music/Lanterns | false",
                "Mira | 2 songs  •  /My device/Music/Mira | false"), rows(activity));
    }

    @Test
    public void beforeStorageVolumesFoldersAreNamedFromTheirFilePaths() {
        // With storage volumes off, folders are named from absolute file paths instead of
        // volume-relative ones.
        FeatureFlags.storageVolumesEnabled = false;
        assertEquals("Lanterns | 2 songs  •  /storage/emulated/0/Music/Lanterns | false", rows(open()).get(1));
    }

    @Test
    public void tappingARowChecksItAndTheCheckedSetIsSavedAndSurvivesReopening() {
        SelectFolderActivity activity = open();
        // Row 1, Lanterns, is checked once; row 2, Mira, is tapped twice and ends unchecked, so
        // only Lanterns is saved, keyed as volume name, colon and relative path.
        list(activity).getChildAt(1).performClick();
        list(activity).getChildAt(2).performClick();
        list(activity).getChildAt(2).performClick();
        assertEquals(Collections.singleton("external_primary:Music/Lanterns/"), AppSettings.getSelectedFolders(app));

        // A new screen reads the saved set, so only the Lanterns row comes back checked.
        List<String> rows = rows(open());
        assertTrue(rows.get(1).endsWith("| true"));
        assertTrue(rows.get(0).endsWith("| false"));
        assertTrue(rows.get(2).endsWith("| false"));
    }

    @Test
    public void theChooseFolderButtonRefreshesTheContainerAndOpensTheChooser() {
        SelectFolderActivity activity = open();
        View container = activity.findViewById(R.id.folder_container);
        assertEquals(View.VISIBLE, container.getVisibility());

        activity.findViewById(R.id.folder_choose_btn).performClick();
        assertEquals(View.VISIBLE, container.getVisibility());
        // The button launches the system's ACTION_OPEN_DOCUMENT_TREE folder picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());

        // the container follows the stored setting when refreshed
        app.getSharedPreferences("settings", 0).edit().putBoolean("folder_container_visible", false).commit();
        activity.findViewById(R.id.folder_choose_btn).performClick();
        // The second click hides the container because the refresh reads the stored false.
        assertEquals(View.GONE, container.getVisibility());
    }
}
