/*
 * Walks through a first start of the app and prints each step. READ_MEDIA_AUDIO is denied so that
 * IntroActivity has to ask for it, and each stored song gets a playable duration in Robolectric's
 * MediaPlayer. The intro's dialog is then accepted, the permission granted and its result handed
 * back, and MainActivity is built from the intent the intro starts. Last, it moves to every page
 * in the current tab order and prints the selected tab's label with up to three titled rows and
 * their descriptions.
 */
package com.bellatia.music.main;

import com.bellatia.music.TestProcess;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.activity.IntroActivity;
import com.bellatia.music.ui.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import common.PageType;
import loader.SongLoader;
import settings.AppSettings;

/**
 * The README's start (not part of the test run): does the host's part under Robolectric, starts
 * the app from its launcher intent, answers the permission dialog and prints the main screen's
 * tabs with their first rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = TestProcess.setUp(true);
        // Denied so that the intro's permission flow runs; it is granted later, only once the
        // intro asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Registers each song's content URI with ShadowMediaPlayer, with the song's duration and
        // no preparation delay, so the player can prepare that source.
        for (Song song : new SongLoader(app.getContentResolver()).loadSongs(true, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song.getContentUri()),
                    new ShadowMediaPlayer.MediaInfo(song.duration, 0));
        }

        // The launcher intent is printed and then passed to IntroActivity as its start intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launcher);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        TextView dialogTitle = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        System.out.println("dialog: " + dialogTitle.getText() + " -> OK");
        // Accepting the dialog makes the intro request the permission, which Robolectric records
        // instead of showing a system prompt.
        MainTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        System.out.println("permission requested: " + asked[0] + ", granted");
        shadowOf(app).grantPermissions(asked);
        // Robolectric does not answer the request itself, so the grant is applied to the shadow
        // and the result is delivered by hand with request code 1.
        intro.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        MainTestSupport.idle();

        // The intent the intro started is taken from its shadow and used to build MainActivity.
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("IntroActivity opened " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        MainTestSupport.idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (PageType type : AppSettings.getPageTypes(main)) {
            RecyclerView list = MainTestSupport.list(MainTestSupport.page(main, type));
            // page selects the type's tab, so the selected tab's label names the page being
            // printed.
            System.out.println("[" + tabs.getTabAt(tabs.getSelectedTabPosition()).getText() + "]");
            // Stops after three titled rows; rows without a title_tv are skipped and are not
            // counted.
            for (int i = 0, shown = 0; i < list.getChildCount() && shown < 3; i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.title_tv);
                if (title != null) {
                    TextView desc = list.getChildAt(i).findViewById(R.id.desc_tv);
                    System.out.println("  " + title.getText() + "  (" + desc.getText() + ")");
                    shown++;
                }
            }
        }
    }
}
