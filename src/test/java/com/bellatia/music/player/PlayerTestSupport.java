/*
 * Prepares Robolectric playback tests. The constructor readies the media store through TestProcess
 * and registers a playable media entry for songs 1 to 5, so ShadowMediaPlayer can open their URIs.
 * runServices takes the start intents the app queued, builds MediaPlayerService once from the
 * first one and hands it each intent in turn, idling the main looper between them; destroy ends
 * that service after a test. HostActivity gives tests a minimal FullPlayerBaseActivity, and the
 * static helpers read the current player page, its play/pause icon resource and a view's
 * visibility.
 */
package com.bellatia.music.player;

import com.bellatia.music.TestProcess;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.bellatia.music.R;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.PlayerPagerAdapter;
import com.bellatia.music.ui.view.PlayerPagerItemView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Test helpers: the media store, the playback service run as Android would, a host screen. */
public class PlayerTestSupport {

    /** The smallest screen on the base: a toolbar and the player sheet. */
    public static class HostActivity extends FullPlayerBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is applied before super.onCreate so the base activity and the sheet
            // inflated below resolve their attributes against AppTheme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            CoordinatorLayout root = new CoordinatorLayout(this);
            Toolbar bar = new Toolbar(this);
            bar.setId(R.id.toolbar);
            root.addView(bar);
            getLayoutInflater().inflate(R.layout.layout_full_player_sheet, root, true);
            setContentView(root);
            // The three init calls run only after setContentView, so the toolbar and the inflated
            // player sheet are already in the window's view hierarchy when they run.
            initBottomSheet();
            initializeToolbar();
            initSlidingPanel();
        }
    }

    /**
     * Null until runServices meets its first intent; after that the same controller takes every
     * later intent, the way one running service instance gets repeated startService calls.
     */
    private ServiceController<MediaPlayerService> service;
    /**
     * Pre-incremented before each startCommand, so the ids passed are 1, 2, 3 and so on for the
     * life of this helper.
     */
    private int startId;
    public final Application app = RuntimeEnvironment.getApplication();

    /** Clears the process-wide singletons, fills the media store and registers each song's media. */
    public PlayerTestSupport() throws Exception {
        TestProcess.mediaStore(true);
        for (long id = 1; id <= 5; id++) {
            // Each song URI gets a 200000 ms (200 s) duration and a preparation delay of 0, so a
            // shadow player handed that URI can prepare instead of failing as unknown media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TestProcess.song(id).getContentUri()),
                    new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
    }

    /** Runs the service intents the app started, as Android would, and lets the main thread work. */
    public void runServices() {
        Intent intent;
        // The loop runs until the queue is empty. Intents that get started while an earlier one is
        // handled are run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MediaPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Idling after each command lets work the service posts run before the next intent
            // arrives.
            idle();
        }
        // This idle also runs when no intent was queued, so callers always see posted main-thread
        // work done.
        idle();
    }

    public static void idle() {
        // Advances the paused main looper's clock by one second, running every task due in that
        // window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public void destroy() {
        if (service != null) {
            service.destroy();
        }
    }

    public static PlayerPagerItemView currentPage(FullPlayerBaseActivity activity) {
        ViewPager pager = activity.findViewById(R.id.full_player_pager);
        // The pager's adapter is cast to PlayerPagerAdapter. Any other adapter type fails with a
        // ClassCastException.
        return ((PlayerPagerAdapter) pager.getAdapter()).getCurrentPagerItemView();
    }

    public static int iconOf(PlayerPagerItemView page) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so tests can
        // compare it with a drawable id.
        return shadowOf(page.getPlayPauseButton().getDrawable()).getCreatedFromResId();
    }

    public static boolean visible(View v) {
        // A null view counts as not visible, and so do INVISIBLE and GONE.
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
