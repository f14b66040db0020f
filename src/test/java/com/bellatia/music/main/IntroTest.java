/*
 * Tests the launch screen started with a launcher intent. With audio access it opens the main
 * screen after a delay and finishes. Without access it shows an explanation dialog, requests the
 * permission with request code 1 and still goes on to the main screen when the request is denied.
 * The main looper's clock is advanced by hand to pass the delay. A second launch after the denial
 * requests nothing and moves on.
 */
package com.bellatia.music.main;

import com.bellatia.music.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bellatia.music.ui.activity.IntroActivity;
import com.bellatia.music.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The launch: IntroActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestProcess.setUp(true);
    }

    private IntroActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, IntroActivity.class.getName());
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launcher);
        return controller.setup().get();
    }

    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertOpensMain(IntroActivity intro) {
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withThePermissionTheMainScreenOpensAfterTheDelay() {
        IntroActivity intro = launch();
        // Nothing has started at 900 ms, and 200 ms more crosses the delay, so it lies between 900
        // and 1100 ms.
        waitMs(900);
        assertNull(shadowOf(intro).getNextStartedActivity());
        waitMs(200);
        assertOpensMain(intro);
    }

    @Test
    public void firstLaunchExplainsThenRequestsAndADenialWithoutRationaleGoesOn() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        IntroActivity intro = launch();
        // The permission request is made only after the explanation dialog's positive button is
        // pressed.
        MainTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);

        // The shadow only records the request, so the denial is delivered by hand.
        intro.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitMs(1000);
        assertOpensMain(intro);

        IntroActivity second = launch();
        // After the denial the next launch makes no request.
        assertNull(shadowOf(second).getLastRequestedPermission());
        waitMs(1000);
        assertOpensMain(second);
    }
}
