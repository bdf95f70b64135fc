/*
 * Previews a trimmed video, named by the "TRIMMED_VIDEO_URL" extra, on a loop. The user can pass a
 * copy to FileOpener or save a copy to the gallery. Both actions copy the same source file under
 * exportFileName, which is set once in onCreate from a timestamp, so repeated exports from one
 * screen reuse that name. Tapping the video toggles pause, and the lifecycle callbacks pause and
 * resume the preview.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import app.camera.StoragePaths;
import app.core.activity.BaseActivity;
import app.dr.media.ui.list.FileOpener;
import app.dr.util.ToastHelper;
import app.dr.util.VideoPlayerHelper;
import app.media.config.MediaConfig;
import ui.dialog.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ShareMediaActivity extends BaseActivity {
    private String videoUrl;
    private IjkVideoView videoView;
    private MessageDialog dialog;
    private Activity activity;
    private ToastHelper toast;
    /**
     * The storage prefix plus a second-resolution timestamp plus ".mp4", built once per activity
     * so that sharing and saving use one name.
     */
    private String exportFileName;

    /**
     * Clears the reference only while the dialog is still showing. A dialog closed by its own
     * button stays referenced until the next call replaces it.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showMessageDialog(final String text) {
        dismissDialog();
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(text);
        builder.setConfirmButton(R.string.dialog_ok, null);
        dialog = builder.show();
    }

    /**
     * Starts the video whenever it is not playing, so returning to the screen also restarts a
     * preview the user had paused by tapping.
     */
    private void resumePlayback() {
        if (null != videoView && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    private void pausePlayback() {
        if (null != videoView && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Cancels any toast still on screen. An empty text only cancels and shows nothing new.
     */
    private void showToast(final String text) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (!TextUtils.isEmpty(text)) {
            toast = ToastHelper.createFromText(activity, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickShareTima(View v) {
    }

    public void clickShareMore(View v) {
        try {
            // getCacheDir is overridden below, so this resolves under the media default root. Any
            // old copy with the same name is removed first. A failure is logged and shown.
            File shareFile = FileUtils.getFile(getCacheDir().getAbsolutePath()
                    + File.separator + "share" + File.separator + exportFileName);
            if (shareFile.exists()) {
                shareFile.delete();
            }
            File trimmedVideo = FileUtils.getFile(videoUrl);
            // Commons IO creates the missing share folder before copying. The copy, not the source
            // file, is passed to FileOpener.
            FileUtils.copyFile(trimmedVideo, shareFile);
            FileOpener.open(activity, shareFile);
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.video_process_failed));
        }
    }

    public void clickShareSaveAs(View v) {
        try {
            File output = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() + StoragePaths.cameraSubDir + "Videos/" + exportFileName);
            // copyFile creates any missing DCIM folders and replaces a file that has the same
            // name.
            FileUtils.copyFile(FileUtils.getFile(videoUrl), output);
            // The scan broadcast makes the saved video visible to gallery apps. The dialog then
            // shows the full saved path.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.fromFile(output)));
            showMessageDialog(getString(R.string.save_video_to_gallery_succeed_)
                    + output.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.video_process_failed));
        }
    }

    /**
     * Points this activity's cache directory at a "cache" folder under the media default root,
     * which clickShareMore uses for its share copies.
     */
    @Override
    public File getCacheDir() {
        return new File(MediaConfig.getDefaultRoot() + File.separator + "cache");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        final Intent intent = getIntent();
        videoUrl = intent.getStringExtra("TRIMMED_VIDEO_URL");
        Log.d("ShareMediaActivity", "video url:" + videoUrl);
        // Without a source path there is nothing to preview or export, so the activity closes
        // before inflating its layout. videoView stays null, which onDestroy checks.
        if (TextUtils.isEmpty(videoUrl)) {
            showToast(getString(R.string.file_not_exists));
            finish();
            return;
        }

        setContentView(R.layout.activity_share_media);
        videoView = findViewById(R.id.video_view);
        // Consuming ACTION_DOWN lets the view receive the matching ACTION_UP, which toggles play
        // and pause. Other actions are left unhandled.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                        return true;
                }
                return false;
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Loops the preview until the activity pauses it.
                iMediaPlayer.setLooping(true);
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                showToast("Video Preview error");
                return true;
            }
        });
        VideoPlayerHelper.configurePlayer(videoView, videoUrl);
        videoView.setVideoPath(videoUrl);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        exportFileName = StoragePaths.filePrefix + formatter.format(new Date(System.currentTimeMillis())) + ".mp4";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
        if (null != videoView) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayback();
    }
}
