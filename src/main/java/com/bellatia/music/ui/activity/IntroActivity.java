/*
 * Launch screen that records a fresh app launch, checks the audio-read permission, and then opens
 * the main screen after a short delay before finishing itself. The delayed start is held on a
 * Handler and cancelled in onDestroy. When a permission dialog is shown, the flow pauses until
 * onRequestPermissionsResult runs the same check again.
 */
package com.bellatia.music.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.utils.Application;

import util.FeatureFlags;

import common.Logger;

import settings.AppSettings;

import util.ActivityInitializer;
import util.PermissionUtils;

public class IntroActivity extends AppCompatActivity {

    private static final String TAG = "IntroActivity";

    private Handler handler = new Handler();

    public IntroActivity() {
        // Runs in the constructor, before any lifecycle callback.
        ActivityInitializer.init(this);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private boolean checkReadMediaPermission() {
        if (FeatureFlags.skipPermissionCheck) return true;

        // The result is true when the check is skipped by flag, the permission is held, or it is
        // denied with neither a first request pending nor a rationale due. In that last case the
        // screen goes on without the permission. It is false only while the dialog and request are
        // in progress.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (AppSettings.isFirstPermissionRequest(this)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_AUDIO)) {
                // 팝업
                AppSettings.setPermissionRequested(this);
                DialogUtils.showMessageDialog(this,
                        R.string.permission_dialog_title,
                        R.string.permission_external_storage_request_message, android.R.string.ok, true,
                        new DialogUtils.PermissionDialogListener() {
                            @Override
                            public void onCancel() {
                                // Both ways of leaving the dialog make the same request, using
                                // code 1, which onRequestPermissionsResult matches.
                                ActivityCompat.requestPermissions(
                                        IntroActivity.this,
                                        new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                                        1);
                            }

                            @Override
                            public void onClickOkButton() {
                                ActivityCompat.requestPermissions(
                                        IntroActivity.this,
                                        new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                                        1);
                            }
                        });
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    private void openMainActivity() {
        Logger.d(TAG, "start main activity");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void startWhenReady() {
        if (!checkReadMediaPermission()) {
            return;
        }
        // Waits 1000 ms when playbackState is NONE and 100 ms otherwise before opening the main
        // screen.
        handler.postDelayed(this::openMainActivity, Application.playbackState == Application.PlaybackState.NONE ? 1000 : 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Only a fresh start counts as a launch; recreation with saved state does not record one
        // again.
        if (savedInstanceState == null) {
            AppSettings.recordAppLaunch(getApplicationContext());
        }

        startWhenReady();
    }

    @Override
    protected void onDestroy() {
        // A pending start of the main screen goes with this screen; a recreated one posts its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Both outcomes re-run startWhenReady. After a denial this may show the dialog again if a
        // rationale is due, or go on to the main screen without the permission.
        if (requestCode == 1) {
            if (PermissionUtils.allGranted(grantResults)) {
                Logger.d(TAG, "onRequestPermissionsResult, REQUEST_EXTERNAL_STORAGE granted");
                startWhenReady();
            } else {
                startWhenReady();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
