/*
 * Older-style device home screen that, like DRActivity, finishes at once without a device code and
 * runs a background over-limit storage check that may show a reminder dialog. Its media, Wi-Fi and
 * settings buttons do not act directly. Each stores an action number in pendingAction and asks for
 * the storage permissions. The action then runs through dispatchPendingAction, either immediately
 * or from the permission or activity result for request code 101. A camera-light image plays an
 * animation on resume, tap and long press, and the title bar is pushed below a transparent status
 * bar.
 */
package com.quarero.app.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.camera.wifi.ConnectLauncher;
import app.core.activity.BaseActivity;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.util.StorageUtil;
import app.dr.util.SystemUiHelper;
import app.dr.util.ToastHelper;
import app.permission.PermissionHelper;
import ui.dialog.MessageDialog;

import com.quarero.app.SettingActivity;
import com.quarero.app.common.helper.StorageActivity;
import com.quarero.dr.novatek.wh.R;

import com.gyf.immersionbar.ImmersionBar;

import java.util.List;

public class DROLDActivity extends BaseActivity {
    /**
     * Both external storage permissions are checked and requested together under request code 101.
     */
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public LegacyStorageNoteThread cleanNoteThread;

    public Animation lightAnimation;
    public ImageView cameraLight;
    // Action to run once the storage permissions are granted: 1 media, 2 Wi-Fi, 3 settings
    public int pendingAction = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty device code ends the screen before the layout, listeners and storage check are
        // set up.
        if (TextUtils.isEmpty(DeviceConfig.getCode())) {
            Log.d("DRActivity", "code() is empty, run in error stage");
            finish();
            return;
        }
        setContentView(R.layout.activity_dr_old);
        SystemUiHelper.resetOrientationCache();
        View titleBar = findViewById(R.id.main_title_bar);
        // The cast assumes the title bar's parent is a LinearLayout. Its top margin is set to the
        // status bar height so the bar sits below the transparent status bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        params.topMargin = ImmersionBar.getStatusBarHeight(this);
        titleBar.setLayoutParams(params);
        ImmersionBar statusBar = ImmersionBar.with(this);
        // Requests dark status-bar icons and a transparent status bar, applied when init() runs.
        statusBar.statusBarDarkFont(true);
        statusBar.transparentStatusBar();
        statusBar.init();

        ImageButton settingBtn = findViewById(R.id.btn_info);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingAction = 3;
                requestPermissions();
            }
        });

        lightAnimation = AnimationUtils.loadAnimation(this, R.anim.light_init);
        cameraLight = findViewById(R.id.camera_light);
        cameraLight.setOnClickListener((v) -> {
                // Clearing first makes every tap restart the animation from its beginning.
                cameraLight.clearAnimation();
                cameraLight.startAnimation(lightAnimation);
        });
        cameraLight.setLongClickable(true);
        cameraLight.setOnLongClickListener((v) -> {
                cameraLight.clearAnimation();
                cameraLight.startAnimation(lightAnimation);
            // Returning true consumes the long press, so releasing the finger does not also fire
            // the tap listener.
            return true;
        });
        startCleanNote();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The light animation is stopped while paused and started again in onResume.
        cameraLight.clearAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return with request code 101 repeats the permission check, which dispatches the
        // pending action if the permissions are now held.
        switch (requestCode) {
            case 101:
                requestPermissions();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 101 the callback finishes the screen when immediatelyBack is true, and
        // otherwise runs the pending action.
        PermissionHelper.handleResult(DROLDActivity.this,
                null,
                requestCode,
                permissions,
                grantResults,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode, List<String> permissions, boolean immediatelyBack) {
                        switch (requestCode) {
                            case 101:
                                if (immediatelyBack) {
                                    finish();
                                } else {
                                    dispatchPendingAction();
                                }
                                break;
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        stopAndFinish();
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickWiFi(View view) {
        pendingAction = 2;
        requestPermissions();
    }

    public void clickMedia(View view) {
        pendingAction = 1;
        requestPermissions();
    }

    public void clickAppSettings(View view) {
    }

    /**
     * When checkOrRequest reports the permissions as granted, the pending action runs at once.
     * Otherwise it is left to the result callbacks above.
     */
    public void requestPermissions() {
        boolean granted = PermissionHelper.checkOrRequest(DROLDActivity.this,
                101,
                storagePermissions);
        if (granted) {
            dispatchPendingAction();
        }
    }

    /**
     * Same single-thread rule as in DRActivity: a previous check is flagged cancelled before the
     * new one replaces it.
     */
    public final void startCleanNote() {
        LegacyStorageNoteThread thread = cleanNoteThread;
        if (thread != null) {
            thread.cancel();
        }
        thread = new LegacyStorageNoteThread();
        cleanNoteThread = thread;
        thread.start();
    }

    public final void stopAndFinish() {
        if (DrHelper.getCallback().isMediaPlaying() || DrHelper.getCallback().isRecordingActive()) {
            DrHelper.getCallback().stopMedia();
        }
        finish();
    }

    /**
     * pendingAction is not reset here, so any later dispatch repeats the last chosen action. Zero,
     * meaning nothing chosen yet, or any other value only shows a short toast.
     */
    public final void dispatchPendingAction() {
        switch (pendingAction) {
            case 1:
                DrHelper.getCallback().openMedia(this);
                break;
            case 2:
                ConnectLauncher.startConnectActivity(DROLDActivity.this);
                break;
            case 3:
                startActivity(new Intent(DROLDActivity.this, SettingActivity.class));
                break;
            default:
                ToastHelper.createFromText(this, "已获取权限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the light animation each time the screen returns to the foreground.
        cameraLight.startAnimation(lightAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the DrHelper callback on every destroy, including after the early finish for an
        // empty device code.
        DrHelper.getCallback().release();
    }

    public class LegacyStorageNoteThread extends Thread {
        /**
         * Flag set by cancel() and checked on the UI thread before the dialog is built.
         */
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            boolean over = StorageUtil.isCacheOverLimit();
            if (over) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows no dialog if the activity is finishing or a newer check has
                        // replaced this one by the time the UI step runs.
                        if (isFinishing() || cancelled) {
                            return;
                        }
                        MessageDialog.Builder builder = new MessageDialog.Builder(DROLDActivity.this);
                        builder.setSubMessage(R.string.stroage_clean_note);
                        builder.setCancelButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(DROLDActivity.this, StorageActivity.class);
                                startActivity(intent);
                            }
                        });
                        builder.setConfirmButton(R.string.got_it, null);
                        builder.show();
                    }
                });
            }
        }
    }
}
