/*
 * Device home screen that finishes at once when no device code is set. Otherwise it checks in the
 * background whether cached storage is over its limit and, if so, shows a reminder dialog whose
 * settings button opens StorageActivity. Its buttons reach the Wi-Fi connect flow through
 * ConnectLauncher and media through the DrHelper callback. Leaving by back stops active playback
 * or recording first, and destroying the screen releases the DrHelper callback.
 */
package com.quarero.app.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.camera.wifi.ConnectLauncher;
import app.core.activity.BaseActivity;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.dr.util.StorageUtil;
import app.dr.util.SystemUiHelper;
import ui.dialog.MessageDialog;

import com.quarero.app.common.helper.StorageActivity;
import com.quarero.dr.novatek.wh.R;

public class DRActivity extends BaseActivity {
    public ImageView iconView;
    public StorageNoteThread storageNoteThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty device code ends the screen before the layout is set, so iconView stays unset
        // and no storage check starts.
        if (TextUtils.isEmpty(DeviceConfig.getCode())) {
            Log.d("DRActivity", "code() is empty, run in error stage");
            finish();
            return;
        }
        setContentView(R.layout.activity_dr);
        iconView = findViewById(R.id.iv_dr_icon);
        SystemUiHelper.resetOrientationCache();

        startStorageNote();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release runs on every destroy, including after the early finish for an empty device
        // code.
        DrHelper.getCallback().release();
    }

    @Override
    public void onBackPressed() {
        stopAndFinish();
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickWiFi(View view) {
        ConnectLauncher.startConnectActivity(this);
    }

    public void clickMedia(View view) {
        DrHelper.getCallback().openMedia(this);
    }

    public void clickAppSettings(View view) {
    }

    /**
     * Cancels any earlier check before starting a new one, so only the latest thread may show the
     * dialog. Cancelling only sets a flag, which the UI-thread step reads.
     */
    public final void startStorageNote() {
        StorageNoteThread thread = storageNoteThread;
        if (thread != null) {
            thread.cancel();
        }
        thread = new StorageNoteThread();
        storageNoteThread = thread;
        thread.start();
    }

    public final void stopAndFinish() {
        // Media is stopped only when playback or recording is active; finishing happens either
        // way.
        if (DrHelper.getCallback().isMediaPlaying() || DrHelper.getCallback().isRecordingActive()) {
            DrHelper.getCallback().stopMedia();
        }
        finish();
    }

    public class StorageNoteThread extends Thread {
        /**
         * Set by cancel() and read on the UI thread just before the dialog would be built.
         */
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // The limit check runs on this worker thread, while the dialog is built on the UI
            // thread via runOnUiThread.
            boolean over = StorageUtil.isCacheOverLimit();
            if (over) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check may complete after the activity started finishing or after a
                        // newer check replaced this one. In either case no dialog is shown.
                        if (isFinishing() || cancelled) {
                            return;
                        }
                        MessageDialog.Builder builder = new MessageDialog.Builder(DRActivity.this);
                        builder.setSubMessage(R.string.stroage_clean_note);
                        builder.setCancelButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(DRActivity.this, StorageActivity.class);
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
