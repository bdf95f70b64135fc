/*
 * Plays the video whose path arrives in the CHECK_FRAME_VIDEO intent extra full screen, and saves
 * frames captured by the player as PNG files. The player reports each snapshot to frameListener,
 * which hands the bitmap to saveFrame. saveFrame writes the file on a background thread and
 * reports the outcome through showToast, which moves back to the UI thread. The toast field is
 * state shared between these calls and holds the one toast on screen. onCreate must create the
 * player before the pause and destroy callbacks use it.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.camera.StoragePaths;
import app.player.PlayerController;
import app.dr.util.MediaUtils;
import app.dr.util.ToastHelper;

import androidx.appcompat.app.AppCompatActivity;

import com.quarero.dr.novatek.wh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class VideoFrameActivity extends AppCompatActivity {
    /**
     * Created only after a non-empty video path is found in onCreate, so it stays null when the
     * activity finishes early.
     */
    public PlayerController player;
    public Activity hostActivity;
    /**
     * The toast currently on screen, or null; it is read and replaced only inside the UI-thread
     * runnable in showToast.
     */
    public ToastHelper toast;

    /**
     * Receives bitmaps from the player and passes them to saveFrame through dispatchFrame.
     */
    public PlayerController.SnapshotListener frameListener =
            new PlayerController.SnapshotListener() {
                @Override
                public void onSnapshot(Bitmap bmp) {
                    dispatchFrame(VideoFrameActivity.this, bmp);
                }
            };

    public static void dispatchFrame(VideoFrameActivity activity, Bitmap bmp) {
        activity.saveFrame(bmp);
    }

    public static void showMessage(VideoFrameActivity activity,String msg){
        activity.showToast(msg);
    }

    public static ToastHelper getToast(VideoFrameActivity activity){
        return activity.toast;
    }

    public static ToastHelper setToast(VideoFrameActivity activity,ToastHelper toast){
        activity.toast = toast;
        return toast;
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and lets the layout extend
     * under them; a swipe shows the bars briefly, and they hide again on their own.
     */
    public final void hideSystemUi() {
        final View v = getWindow().getDecorView();
        v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    
    /**
     * Encoding and writing run on a new thread, so a PNG compress at quality 100 does not block
     * the caller; the result message goes through showMessage, which posts to the UI thread.
     */
    public final void saveFrame(final Bitmap bmp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    Date curDate = new Date(System.currentTimeMillis());
                    String time = formatter.format(curDate);
                    // The name carries the capture time to the second, so a frame taken at
                    // 14:05:09 gets a name ending in 140509.png.
                    String fileName = "Acme_" + time + ".png";
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                            .toString() + StoragePaths.cameraSubDir + "Images" + "/" + fileName;
                    File destFile = FileUtils.getFile(path);
                    String msg = "截图已保存至手机相册";
                    // Creates any missing directories above the file; a failure throws into the
                    // catch, which reports the failure message.
                    FileUtils.forceMkdirParent(destFile);
                    boolean saved;
                    // try-with-resources closes the stream even if compress throws. A false return
                    // from compress switches msg to the failure text and skips the media scan.
                    try (FileOutputStream out = new FileOutputStream(destFile)) {
                        saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    if (saved) {
                        MediaUtils.scanFile(VideoFrameActivity.this,destFile);
                    } else {
                        msg = "截图保存失败";
                    }
                    showMessage(VideoFrameActivity.this,msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(VideoFrameActivity.this,"截图保存失败");
                }
            }
        }).start();
    }

    /**
     * Any thread may call this; the body runs on the UI thread, where the previous toast is
     * cancelled before the new one is created and shown.
     */
    public final void showToast(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one toast is shown at a time
                if(getToast(VideoFrameActivity.this) != null){
                    getToast(VideoFrameActivity.this).cancel();
                    setToast(VideoFrameActivity.this,null);
                }
                setToast(VideoFrameActivity.this,ToastHelper.createFromText(VideoFrameActivity.this,text,Toast.LENGTH_SHORT));
                getToast(VideoFrameActivity.this).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        String videoPath = getIntent().getStringExtra("CHECK_FRAME_VIDEO");
        // A null or empty extra ends the activity before any layout or player is set up.
        if(TextUtils.isEmpty(videoPath)) {
            showToast("无效的视频文件");
            finish();
            return;
        }
        setContentView(R.layout.activity_video_frame);
        hideSystemUi();
        player = new PlayerController(this);
        // The listener is attached before the path is set, so snapshots taken once playback starts
        // already reach saveFrame.
        player.setSnapshotListener(frameListener);
        player.enableGestures(true);
        player.setVideoPath(videoPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the early-finish path in onCreate, where player was never created.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pauseIfPlaying();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after a dialog or the notification shade, which can bring the bars
        // back, so immersive mode is applied again.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
