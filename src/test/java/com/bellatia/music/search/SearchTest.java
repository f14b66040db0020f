/*
 * Drives SearchActivity under Robolectric on a tall h1200dp screen, so that every result row is
 * laid out as a child of the list. ShadowSearchService replaces SearchManager.getSearchableInfo so
 * the SearchView gets the searchable configuration read from the manifest. Each test builds a
 * fresh PlayerTestSupport and grants audio access; screens opened through open are recorded and
 * closed in tearDown along with the playback service. Helpers fetch the SearchView from the
 * toolbar menu, render list children as text, and poll with await for results produced off the
 * main thread.
 */
package com.bellatia.music.search;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.main.MainTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.player.PlayerTestSupport;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.ChoosePlaylistActivity;
import com.bellatia.music.ui.activity.SearchActivity;
import com.bellatia.music.ui.activity.SelectFolderActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import playlist.PlaylistManager;

/** The search screen, from its intents, on the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = SearchTest.ShadowSearchService.class)
public class SearchTest {

    /** The system's search service: reads an activity's searchable configuration from its manifest meta-data. */
    @Implements(SearchManager.class)
    public static class ShadowSearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
            read.setAccessible(true);
            // The method is static, so invoke gets a null receiver; the int argument is passed as
            // 0.
            return (SearchableInfo) read.invoke(null, context, info, 0);
        }
    }

    /**
     * Rebuilt in every setUp, so each test starts from a freshly prepared media store.
     */
    private PlayerTestSupport support;
    /** Screens opened; closed after each test so that none hears the next test's player. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        support = new PlayerTestSupport();
        TestProcess.grantAudio();
    }

    @After
    public void tearDown() {
        // Closing runs each screen through its remaining lifecycle, so no listener from this test
        // outlives it.
        opened.forEach(ActivityController::close);
        opened.clear();
        // The service is torn down after the screens that may have started it.
        support.destroy();
    }

    /** Starts the screen with the intent and shows its window, as the window manager does. */
    private static ActivityController<SearchActivity> open(Intent intent) {
        // setup takes the screen through create, start, resume and visible in one call.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        opened.add(controller);
        // ViewRootImpl is hidden API, so its dispatchAppVisibility is called by reflection with
        // true; the idle afterwards runs the work that change posts.
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        PlayerTestSupport.idle();
        return controller;
    }

    private static SearchActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).get();
    }

    /** The intent as the package manager resolves it from the manifest's filters. */
    private static Intent resolved(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage keeps resolution inside the app, and MATCH_DEFAULT_ONLY accepts only filters
        // that carry CATEGORY_DEFAULT. If no filter matches, reading activityInfo throws a
        // NullPointerException, failing the test.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()),
                PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        // Setting the class makes the intent explicit so Robolectric builds that activity, while
        // its action and extras stay as sent.
        return intent.setClassName(info.packageName, info.name);
    }

    private static SearchView searchView(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    private static RecyclerView list(Activity activity) {
        // Idling first lets filter results posted to the main thread bind their rows before the
        // list is read.
        PlayerTestSupport.idle();
        return activity.findViewById(R.id.recycler_view);
    }

    /** Each row as "title | description". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows that are not laid out would be missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.title_tv) + " | " + text(list.getChildAt(i), R.id.desc_tv));
        }
        return rows;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity)) {
            // Cuts at the first " | ", so a title that itself contained that separator would come
            // back shortened.
            titles.add(row.substring(0, row.indexOf(" | ")));
        }
        return titles;
    }

    /** Waits for work the app hands to other threads (suggestion saves and lookups). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds of wall time, with the main looper idled
        // each round so callbacks posted back from other threads also run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            PlayerTestSupport.idle();
        }
        // Asserting once more turns a timeout into a test failure rather than a silent pass.
        assertTrue(done.getAsBoolean());
    }

    private static boolean saved(Context context, String query) {
        try (Cursor c = context.getContentResolver().query(android.net.Uri.parse(
                "content://com.bellatia.music.core.MySuggestionProvider/suggestions"), null, "query=?", new String[]{query}, null)) {
            // A count of exactly 1 is required, so a query stored twice would read as not saved.
            return c.getCount() == 1;
        }
    }

    @Test
    public void typingListsMatchingSongsAlbumsAndArtistsAndAnEmptyQueryNothing() {
        SearchActivity activity = open();
        SearchView searchView = searchView(activity);

        searchView.setQuery("light", false);
        // "light" matches the song Morning Light and the album First Light, each row with its own
        // description.
        assertEquals(Arrays.asList("Morning Light | The Lanterns  •  First Light", "First Light | The Lanterns  •  2 songs"),
                rows(activity));
        searchView.setQuery("MIRA", false);
        // Upper-case "MIRA" still finds the artist, so matching ignores case.
        assertEquals(Arrays.asList("Mira Stone | 2 songs"), rows(activity));
        searchView.setQuery("", false);
        // The adapter's count is checked instead of the children, so that no item at all is left.
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aSubmittedQueryComesBackAsASuggestionAndTappingItSearchesIt() throws Exception {
        SearchActivity activity = open();
        SearchView searchView = searchView(activity);
        // Submitting, unlike typing, also stores the query as a suggestion. That store finishes on
        // another thread, hence the await.
        searchView.setQuery("Blue", true);
        assertEquals(Arrays.asList("Blue Hours"), titles(activity));
        await(() -> saved(activity, "Blue"));

        searchView.setQuery("b", false);
        assertEquals(Arrays.asList("Blue Hours", "Harbour Road", "Paper Boats"), titles(activity));
        // The suggestion cursor fills asynchronously; one row is expected, since only "Blue" was
        // submitted.
        await(() -> searchView.getSuggestionsAdapter().getCount() == 1);
        Cursor suggestions = searchView.getSuggestionsAdapter().getCursor();
        assertTrue(suggestions.moveToFirst());
        // Column 2 of the suggestion cursor is expected to hold the stored query text.
        assertEquals("Blue", suggestions.getString(2));

        SearchView.SearchAutoComplete textView = searchView.findViewById(R.id.search_src_text);
        // Calling the item-click listener with position 0 acts as a tap on the first suggestion;
        // the parent and view arguments are passed as null.
        textView.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Blue", searchView.getQuery().toString());
        assertEquals(Arrays.asList("Blue Hours"), titles(activity));
    }

    @Test
    public void searchAndPlayFromSearchIntentsSearchTheirQuery() {
        Context app = RuntimeEnvironment.getApplication();
        SearchActivity activity = open(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "paper")).get();
        assertEquals("paper", searchView(activity).getQuery().toString());
        assertEquals(Arrays.asList("Paper Boats"), titles(activity));

        // Resolving through the package manager means this line also checks that the manifest
        // declares a filter for the play-from-search action.
        ActivityController<SearchActivity> controller = open(resolved(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "steel")));
        assertEquals(Arrays.asList("Steel"), titles(controller.get()));

        // a later search reaches the open screen (singleTop)
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "road"));
        assertEquals(Arrays.asList("Harbour Road"), titles(controller.get()));
    }

    @Test
    public void chooseOneSongListsSongsOnlyAndHidesThePlayer() {
        // With a song queued, an ordinary search screen shows the player sheet collapsed, which
        // sets up the contrast with the hidden sheet below.
        PlaylistManager.getInstance(support.app).addToQueue(TestProcess.songs(3));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, open().getBottomSheetState());

        // The custom action is resolved from the manifest's filters like the other intents.
        SearchActivity activity = open(resolved(new Intent("com.bellatia.music.ACTION_CHOOSE_ONE_SONG"))).get();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.getBottomSheetState());
        searchView(activity).setQuery("light", false);
        // The same "light" query now returns only the song; the First Light album is left out in
        // this mode.
        assertEquals(Arrays.asList("Morning Light"), titles(activity));

        // a song row plays, as in every song list
        list(activity).getChildAt(0).performClick();
        // Tapping row 0, Morning Light, makes song 1 the current song.
        assertEquals(1, PlaylistManager.getInstance(support.app).getCurrentSong().songId);
    }

    private static ActionMode longPress(SearchActivity activity, int row) {
        list(activity).getChildAt(row).performLongClick();
        return TestProcess.actionMode(activity);
    }

    @Test
    public void selectionActionsWork() {
        SearchActivity activity = open();
        searchView(activity).setQuery("light", false);   // song 1, album First Light (songs 1, 2)

        ActionMode mode = longPress(activity, 0);
        // Long-pressing starts selection with one item, and the mode's title is the selected
        // count.
        assertEquals("1", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("2", mode.getTitle());
        // Select all with everything already selected clears the selection, which ends the action
        // mode.
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertNull(TestProcess.actionMode(activity));

        // Row 1 is the First Light album. Play next puts its two songs on the empty queue, and
        // runServices lets the service start playing, here Harbour Road.
        longPress(activity, 1).getMenu().performIdentifierAction(R.id.menu_play_next, 0);
        support.runServices();
        assertEquals(2, PlaylistManager.getInstance(activity).getSongs().size());
        assertEquals("Harbour Road", MediaPlayerService.playerState.song.songName);

        longPress(activity, 1).getMenu().performIdentifierAction(R.id.menu_add_to_playlist, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePlaylistActivity.class.getName(), chooser.getComponent().getClassName());
        // The album's song ids arrive in the order 2, 1.
        assertArrayEquals(new long[]{2, 1}, chooser.getLongArrayExtra("audio_ids"));

        longPress(activity, 0).getMenu().performIdentifierAction(R.id.menu_share, 0);
        // Share starts a chooser; the real send intent is unwrapped from its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TestProcess.song(1).getContentUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete acts on the action mode still open from the share long-press, which did not end
        // it.
        TestProcess.actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerTestSupport.idle();
        assertNull(TestProcess.song(1));
        assertNull(TestProcess.actionMode(activity));
        // Song 1's row is gone and the album's count drops from 2 songs to 1 song.
        assertEquals(Arrays.asList("First Light | The Lanterns  •  1 song"), rows(activity));
    }

    @Test
    public void withoutTheAudioPermissionBothScreensClose() {
        // Access is denied after setUp granted it, and create alone is enough for each screen to
        // finish itself; both are put in opened so tearDown still closes them.
        shadowOf(support.app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        opened.add(Robolectric.buildActivity(SearchActivity.class).create());
        opened.add(Robolectric.buildActivity(SelectFolderActivity.class).create());
        assertTrue(opened.get(0).get().isFinishing());
        assertTrue(opened.get(1).get().isFinishing());
    }
}
